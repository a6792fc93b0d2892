/*
 * Maps page URLs to server-rendered views: both / and /index render the index view, and /aiChat
 * renders the ai view. None of the handlers adds model data.
 */
package com.solbedex.dockermanagement.controller;

import com.solbedex.dockermanagement.service.IDockerImageService;

import javax.annotation.Resource;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class AdminController {

    @Resource
    private IDockerImageService dockerImageService;
    /**
     * 后台首页页面
     *
     * @return
     * @throws Exception
     */
    @RequestMapping(value = "/index")
    public ModelAndView index() throws Exception {
        ModelAndView mode =new ModelAndView();
        // Only the view name is set; the configured view resolver turns it into a template.
        mode.setViewName("index");
        return  mode;
    }

    /**
     * 后台首页页面
     *
     * @return
     * @throws Exception
     */
    @RequestMapping(value = "/")
    public ModelAndView index1() throws Exception {
        // Renders the same view as /index, so the bare root URL shows the home page.
        ModelAndView mode =new ModelAndView();
        mode.setViewName("index");
        return  mode;
    }

    @RequestMapping("/aiChat")
    public ModelAndView aiChat() throws Exception {
        ModelAndView mode = new ModelAndView();
        // Serves the assistant page only; all chat data must come from later requests.
        mode.setViewName("ai");
        return mode;
    }

}
