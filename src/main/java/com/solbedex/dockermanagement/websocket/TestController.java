/*
 * Exposes two HTTP endpoints under "webSocketApi" that hand text to WsMessageService: a POST that
 * forwards the "message" field of its JSON body to sendAllMessage, and a GET that calls the static
 * sendMessage with two fixed strings.
 */
package com.solbedex.dockermanagement.websocket;

import com.alibaba.fastjson.JSONObject;
import com.solbedex.dockermanagement.core.response.RESTResult;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("webSocketApi")
public class TestController {

    @Autowired
    private WsMessageService webSocket;

    @PostMapping("/sendAll")
    public RESTResult<String> sendAll (@RequestBody JSONObject jsonObject){
        RESTResult<String> result = new RESTResult<>();
        // 消息
        String message = jsonObject.getString("message");
        webSocket.sendAllMessage(message);
        // This reply text is set whether or not anything was delivered.
        result.setMsg("群发！");

        return result;
    }

    @GetMapping("/push")
    public void push(){
        // This is a static call, so the injected field is not used here, and the endpoint returns
        // no body.
        WsMessageService.sendMessage("proxy", "badao");
    }

}
