package com.solbedex.dockermanagement.proxy;

import java.util.HashMap;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping()
public class testsaController {


    @GetMapping("a")
    public Object d (){
        HashMap<Object, Object> objectObjectHashMap = new HashMap<>();
        objectObjectHashMap.put("a","ok");
        return objectObjectHashMap;
    }
}
