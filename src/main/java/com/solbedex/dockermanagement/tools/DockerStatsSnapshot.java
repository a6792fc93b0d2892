/*
 * Builds a one-time stats list for the running containers, one container at a time. For each
 * container it waits for a single non-streamed stats sample, derives memory and CPU percentages
 * and per-interface traffic, and runs a TCP probe against the container. It then builds a
 * ContainerStatsVo, whose constructor also runs a ping in the container. The DockerClient passed
 * in is closed at the end.
 */
package com.solbedex.dockermanagement.tools;

import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.async.ResultCallback;
import com.github.dockerjava.api.command.InspectContainerResponse;
import com.github.dockerjava.api.model.Container;
import com.github.dockerjava.api.model.Ports;
import com.github.dockerjava.api.model.Statistics;
import com.solbedex.dockermanagement.core.util.DockerClientUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import oshi.util.FormatUtil;

public class DockerStatsSnapshot {

    /**
     * Connects to the Docker daemon at a fixed TCP endpoint and prints every entry of one
     * snapshot.
     */
    public static void main(String[] args) throws Exception {
        DockerClientUtils dockerClientUtils = new DockerClientUtils();
        DockerClient client = dockerClientUtils.connectDocker("tcp://203.0.113.10:2375");
        List<ContainerStatsVo> stats = snapshot(client);
        for (ContainerStatsVo stat : stats) {
            System.out.println("容器瞬时监控 = " + stat);
        }
    }

    public static List<ContainerStatsVo> snapshot(DockerClient client) throws Exception {
        List<ContainerStatsVo> list = new ArrayList<>();
        // withShowAll(false) lists only running containers.
        for (Container c : client.listContainersCmd().withShowAll(false).exec()) {
            String cid = c.getId();
            // Docker names start with a slash, so "/web" becomes "web". replace removes every
            // slash, not only the first.
            String name = c.getNames()[0].replace("/", "");

            // 只取一次统计数据，拿到后立即关闭回调，最多等待 3 秒
            CountDownLatch latch = new CountDownLatch(1);
            // Carries the sample from the callback thread to this thread.
            AtomicReference<Statistics> ref = new AtomicReference<>();

            // 非流式：引擎取两次样本，precpu 为前一次样本
            client.statsCmd(cid).withNoStream(true).exec(new ResultCallback.Adapter<Statistics>() {
                @Override
                public void onNext(Statistics statistics) {
                    ref.set(statistics);
                    latch.countDown();
                    try {
                        // Closing after the first sample releases the stats stream.
                        close();
                    } catch (Exception e) {
                        // 忽略
                    }
                }

                @Override
                public void onError(Throwable throwable) {
                    // An error releases the wait with ref still empty, so this container is
                    // skipped.
                    latch.countDown();
                }
            });

            // await's result is ignored. On timeout ref stays null, and the check below skips the
            // container.
            latch.await(3, TimeUnit.SECONDS);
            Statistics stat = ref.get();

            if (stat == null) continue;
            long memUsage = stat.getMemoryStats().getUsage();
            long memLimit = stat.getMemoryStats().getLimit();
            // Example: 268435456 used of a 1073741824 limit gives 25.0. A limit of 0 gives 0.
            double memPct = memLimit > 0 ? (double) memUsage / memLimit * 100 : 0;

            // CPU: 本次样本与前一次样本之差
            long cpuDelta = stat.getCpuStats().getCpuUsage().getTotalUsage() - stat.getPreCpuStats().getCpuUsage().getTotalUsage();
            long systemDelta = stat.getCpuStats().getSystemCpuUsage() - stat.getPreCpuStats().getSystemCpuUsage();
            // cgroup v2 不报告每核用量，此时用 online_cpus
            List<Long> percpu = stat.getCpuStats().getCpuUsage().getPercpuUsage();
            int cores = percpu != null ? percpu.size() : stat.getCpuStats().getOnlineCpus().intValue();
            double cpuPct = 0;
            if (systemDelta > 0) {
                // Example: cpuDelta 200000000, systemDelta 4000000000 and 4 cores give 0.05 × 4 ×
                // 100 = 20.0, where one fully busy core counts as 100. A systemDelta of 0 or less
                // leaves 0.
                cpuPct = (double) cpuDelta / systemDelta * cores * 100;
            }


            // This adds up to a 1-second connect attempt per container, on top of the wait for
            // stats.
            boolean probeCurrentAccess = probeCurrentAccess(client, cid);
            //流量
            StringBuilder nt = new StringBuilder();
            if (stat != null && stat.getNetworks() != null) {
                // Each interface adds an entry such as "eth0: RX=…, TX=…" followed by two spaces.
                stat.getNetworks().forEach((iface, net) -> {
                    nt.append(iface)
                            .append(": RX=").append(FormatUtil.formatBytes(net.getRxBytes()))
                            .append(", TX=").append(FormatUtil.formatBytes(net.getTxBytes())).append("  ");
                });
            }
            // trim drops the trailing spaces. A container with no networks gets an empty string.
            String networkTraffic = nt.toString().trim();

            // The first 12 characters of the full container id form the short id.
            list.add(new ContainerStatsVo(
                    cid.substring(0, 12),
                    name,
                    cpuPct,
                    memUsage,
                    memLimit,
                    memPct,
                    networkTraffic,
                    probeCurrentAccess
            ));
        }

        // The caller's client is closed here, so it cannot be reused after snapshot returns.
        client.close();

        return list;
    }

    /**
     * Takes the IP from the first network in the inspect result and picks a port from the
     * bindings. It then tries a TCP connect, and any exception along the way gives false.
     */
    private static boolean probeCurrentAccess(DockerClient client, String cid) {
        try {
            InspectContainerResponse inspect = client.inspectContainerCmd(cid).exec();
            // With no networks, next() throws and the outer catch returns false.
            String ip = inspect.getNetworkSettings()
                    .getNetworks()
                    .values()
                    .iterator()
                    .next()
                    .getIpAddress();

            if (ip == null || ip.isEmpty()) return false;

            // 读取容器的端口绑定
            Ports ports = inspect.getNetworkSettings().getPorts();

            StringBuilder p = new StringBuilder("");
            // Keys print like "80/tcp", and each key with bindings adds "80/tcp -> 8080,". A null
            // binding array is skipped.
            ports.getBindings().forEach((key, value) -> {
                if (value != null) {
                    String hostPortSpec = value[0].getHostPortSpec();
                    p.append(key + " -> " + hostPortSpec + ",");
                }
            });
            if (p.length() != 0) p.setLength(p.length() - 1);
            String bindings = p.toString();
            int port;
            if (bindings.isEmpty()) {
                port= 80;
            }else {
                // This takes the container-side port of the first listed binding: "80/tcp ->
                // 8080,443/tcp -> 8443" gives 80. The order follows the bindings map. A
                // non-numeric prefix throws, and the probe yields false.
                port =Integer.parseInt(bindings.split("/")[0]);
            }
            //先用 tcp 探针探测是否有端口可以访问
            try (Socket s = new Socket()) {
                // The connect times out after 1000 ms. Success only means something accepted the
                // connection on that port.
                s.connect(new InetSocketAddress(ip, port), 1000);
                return true;
            } catch (IOException e) {
                return false;
            }

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A reusable form of the one-shot callback used in snapshot. result is volatile so the value
     * set on the callback thread is visible to the thread calling get.
     */
    private static class StatsResultCallback extends ResultCallback.Adapter<Statistics> {
        private final CountDownLatch latch = new CountDownLatch(1);
        private volatile Statistics result;

        @Override
        public void onNext(Statistics statistics) {
            result = statistics;
            latch.countDown();
            try {
                close();
            } catch (Exception e) {
                // 忽略
            }
        }

        public Statistics get() throws InterruptedException {
            // This waits up to 3 seconds and returns null if no sample arrived in that time.
            latch.await(3, TimeUnit.SECONDS);
            return result;
        }
    }
}
