package com.eldavo.app.net

import com.eldavo.app.data.WifiLinkInfo

/**
 * 抽象的链路质量采样：net 层只依赖这个接口。
 */
fun interface LinkSampler {
    /** 取一次 Wi-Fi 链路快照。 */
    fun snapshot(): WifiLinkInfo?
}
