package com.dortemex.renault.common;

/**
 * The cache actions that are monitored and logged
 */
public enum ActionType {
    TIKV_GET, TIKV_MULTI_GET, TIKV_SET, TIKV_MULTI_SET, TIKV_DELETE, TIKV_MULTI_DELETE, TIKV_SCAN, TIKV_SCAN2
}
