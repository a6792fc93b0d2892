/*
 * Holds CPU usage figures as strings, with Lombok generating the accessors; toString renders them
 * as labelled multi-line text.
 */
package com.solbedex.dockermanagement.vo;

import lombok.Data;

@Data
public class CpuInfoVo {

    String sysRate;
    String userRate;
    String waitRate;
    String idleRate;
    String betweenRate;
    String cpuLoad;
    @Override
    public String toString() {
        // Appends a percent sign after each value.
        return "cpu系统使用率:"+sysRate+"%"
                +"\ncpu用户使用率:"+userRate+"%"
                +"\ncpu当前等待率:"+waitRate+"%"
                +"\ncpu当前空闲率:"+idleRate+"%"
                +"\nCPU load: "+betweenRate+"%(counting ticks)"
                +"\nCPU load: "+cpuLoad+"%(OS MXBean)";
    }
}
