/*
 * One pipeline's lifecycle: the launcher sets the init flag, then calls start; stop runs from a
 * shutdown hook.
 */
package com.avast.netty.server;

public interface PipelineStarter {
    void setInitEnv(boolean initEnv);
        
    void start() throws Exception;
    void stop() throws Exception;
}
