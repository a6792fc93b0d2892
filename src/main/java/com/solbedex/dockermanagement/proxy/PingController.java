/*
 * Answers GET requests on path "a" with a one-entry map {"a": "ok"}, which Spring renders as the
 * response body; it reads no state and calls nothing else.
 */
package com.solbedex.dockermanagement.proxy;

import java.util.HashMap;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping()
public class PingController {


    @GetMapping("a")
    public Object ping (){
        HashMap<Object, Object> answer = new HashMap<>();
        answer.put("a","ok");
        return answer;
    }
}
