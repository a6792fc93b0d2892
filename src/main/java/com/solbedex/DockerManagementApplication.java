/*
 * Starts a Spring Boot application only after claiming a lock on the tool ports, prints its local
 * and external URLs, then hands off to TenantAttributeCache.RestartProxy. The private RestartProxy
 * here finds a running ServiceProxy.jar through jps, kills it, launches a new copy and echoes that
 * copy's output.
 */
package com.solbedex;

import com.solbedex.dockermanagement.core.common.TenantAttributeCache;
import com.solbedex.dockermanagement.core.config.MultiplePortListenerConfig;
import com.solbedex.dockermanagement.tools.PortLock;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Scanner;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.Environment;

@SpringBootApplication(scanBasePackages = "com.solbedex")
public class DockerManagementApplication {
	public static void main(String[] args) throws UnknownHostException {
		//判断使用运行端口是否已被使用，被使用了则直接退出
		if(!PortLock.tryLock(MultiplePortListenerConfig.LOCK_PORT)){
			System.out.println("工具端口已被使用 running on port " + Arrays.toString(MultiplePortListenerConfig.LOCK_PORT));
			System.exit(1);
		}
		ConfigurableApplicationContext context = SpringApplication.run(DockerManagementApplication.class, args);
		try {
			Environment env = context.getEnvironment();
			// A failure to resolve the local host is caught below, so only the banner is skipped
			// and startup goes on.
			String ip = InetAddress.getLocalHost().getHostAddress();
			// If server.port is not set, this is null and the URLs print "null".
			String port = env.getProperty("server.port");
			System.out.println("\n----------------------------------------------------------\n\t" +
					"Application StarBosSystem is running! Access URLs:\n\t" +
					"Local: \t\thttp://localhost:" + port + "/\n\t" +
					"External: \thttp://" + ip + ":" + port + "/\n\t" +
					"Swagger-ui: \thttp://" + ip + ":" + port + "/swagger-ui.html\n\t" +
					"----------------------------------------------------------");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Runs even when building the banner failed.
		TenantAttributeCache.RestartProxy();
	}


	private static void RestartProxy(){
		try {
			// Each jps -vl line starts with the process id, which is why the id is the first
			// space-separated token.
			Process process = Runtime.getRuntime().exec("jps -vl");
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				// 过滤出包含特定关键字的进程
				if (line.contains("ServiceProxy.jar")) {
					// 提取进程ID
					String pid = line.split(" ")[0];
					// 使用kill命令停止进程
					Runtime.getRuntime().exec("kill " + pid);
					// Only the first matching process is killed, and the kill is not waited for
					// before relaunching.
					break;
				}
			}

			process = Runtime.getRuntime().exec("java -jar /java/javafilestoragepath/ServiceProxy.jar");

			// 读取命令执行结果
			InputStream inputStream = process.getInputStream();
			Scanner scanner = new Scanner(inputStream, "UTF-8");

			// 打印结果到控制台
			while (scanner.hasNextLine()) {
				// Blocks until the proxy closes its standard output, normally when it exits; its
				// standard error is never read.
				System.out.println(scanner.nextLine());
			}

			// 关闭Scanner和输入流
			scanner.close();
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
