/*
 * Pairs CPU and memory readings; the generated toString embeds each part's own toString.
 */
package com.solbedex.dockermanagement.vo;

import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class ResourceOutVo {
    private CpuInfoVo cpuInfoVo;
    private MemInfoVo memInfoVo;
}
