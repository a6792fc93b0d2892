/*
 * Holds memory figures as strings for display, with Lombok generating the accessors.
 */
package com.solbedex.dockermanagement.vo;

import lombok.Data;

@Data
public class MemInfoVo {

    private String total;
    private String free;
    private String usable;
    private String used;
    private String useRate;

    @Override
    public String toString() {
        // Appends G to the four amounts but nothing to useRate.
        return "总共内存："+total+"G"
                + "\n空闲内存："+free+"G"
                + "\n已用内存："+used+"G"
                + "\n可用内存："+usable+"G"
                + "\n内存使用率："+useRate;
    }
}
