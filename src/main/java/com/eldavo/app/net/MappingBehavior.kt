/*
 * Lists NAT mapping classifications, each pairing a full descriptive label with a short one.
 */
package com.eldavo.app.net

/**
 * NAT 映射行为分类；[label] 为完整说明，[short] 为简称。
 */
enum class MappingBehavior(val label: String, val short: String) {
    ENDPOINT_INDEPENDENT("端点无关映射（锥形 NAT）", "锥形"),
    ADDRESS_DEPENDENT("地址相关映射", "地址相关"),
    ADDRESS_PORT_DEPENDENT("地址+端口相关映射（对称型 NAT）", "对称型"),
    BLOCKED("UDP 不可用", "被封堵"),
    UNKNOWN("无法判定", "未知"),
}
