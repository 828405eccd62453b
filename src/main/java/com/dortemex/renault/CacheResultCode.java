/*
 * Only SUCCESS makes isSuccess true; PART_SUCCESS counts as not successful.
 */
package com.dortemex.renault;

public enum CacheResultCode {
    SUCCESS, FAIL, PART_SUCCESS
}
