/*
 * Gives each class an SLF4J logger named after that class.
 */
package com.dortemex.renault.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenaultLoggerFactory {

    public static Logger getLogger(Class<?> clazz) {
        return LoggerFactory.getLogger(clazz);
    }
}
