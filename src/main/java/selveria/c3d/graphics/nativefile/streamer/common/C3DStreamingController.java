/*
 * Runs queued CRunnable commands one at a time, in order, on a single background daemon thread
 * that is started when first needed. executeCommand starts the worker if none exists, appends the
 * command under commandLock and calls stream(), which sets streaming and notifies lock. The worker
 * waits on lock while streaming is false, takes the head command and runs it, then sets streaming
 * from whether the queue still holds work. When an exception leaves the worker loop, it prints a
 * message and clears streamThread, so the next executeCommand starts a new worker.
 */
package selveria.c3d.graphics.nativefile.streamer.common;

import com.selveria.c3d.graphics.core.scene.CRunnable;

import java.util.ArrayList;

public class C3DStreamingController  
//============================================================================
//============================================================================
{
    private boolean shouldStop = false;
    /**
     * Non-null while a worker exists; volatile because the worker clears it from its own thread
     * while callers read it through isStarted.
     */
    private volatile Thread streamThread = null;
    /**
     * Monitor the worker waits on; stream and pause change streaming under it and notify so a
     * waiting worker re-checks the flag.
     */
    private Object lock = new Object();
    /**
     * Guards the commands list between callers that add and the worker that removes.
     */
    private Object commandLock = new Object();
    /**
     * FIFO queue: commands are appended at the end and always taken from index 0.
     */
    private ArrayList<CRunnable> commands = new ArrayList(3);
    /**
     * True tells the worker to keep taking commands; false makes it wait on lock.
     */
    private boolean streaming = false;

    /**
     * Returns false without creating a thread if a worker already exists; the thread takes the
     * caller's name plus a suffix, so a call from "main" yields "main - 3DStreamer".
     */
    public synchronized boolean start() 
    //----------------------------------------
    {
        if (isStarted()) return false;
        this.streamThread = new Thread(new C3DStreamingAction(), 
                Thread.currentThread().getName() + " - 3DStreamer");
        // As a daemon, the worker does not keep the JVM running after the other threads finish.
        streamThread.setDaemon(true);
        streamThread.start();
        return true;	
    }

    public synchronized boolean isStarted() 
    //-------------------------------------
    {
        return (this.streamThread != null);
    }

    /**
     * Succeeds only when a worker exists and streaming is off; when streaming is already on it
     * returns false, which loses nothing, because the worker re-checks the queue after each
     * command.
     */
    public synchronized boolean stream()
    //-------------------------------------
    {
        if (!isStarted()) return false;
        if (!isPaused()) return false;
        synchronized(this.lock) {
            this.streaming = true;
            this.lock.notify();
        }
        return true;
    }

    /**
     * Returns false if no worker exists or streaming is already off; otherwise clears the flag
     * under lock and notifies.
     */
    public boolean pause()
    //-------------------------------------
    {
        if (!isStarted()) return false;
        if (isPaused()) return false;
        synchronized(this.lock) {
            this.streaming = false;
            this.lock.notify();
        }
        return true;
    }
    
    public boolean isPaused() {
        return (!this.streaming);
    }

    /**
     * The nested start() and stream() calls are also synchronized on this object; the monitor is
     * reentrant, so they run without blocking.
     */
    public synchronized void executeCommand(CRunnable command) {
        if (!isStarted())
            this.start();
        synchronized(commandLock) {
            this.commands.add(command);
        }
        this.stream();
    }

    private class C3DStreamingAction implements Runnable 
    //============================================
    {
        public void run() {
            try {
                while (!shouldStop) {

                    // wait() releases lock while blocked, which lets stream and pause take it to
                    // change the flag and notify.
                    synchronized(lock) {
                        while (!streaming) lock.wait();
                        // Only one command is taken per pass; further commands are handled on
                        // later passes of the outer loop.
                        if (commands.size() != 0) {
                            //	run the command
                            CRunnable current;

                            synchronized(commandLock) {
                                current = commands.get(0);
                                commands.remove(0);
                            }
                            // The command runs while lock is held, so stream and pause calls from
                            // other threads block until it returns.
                            try {
                                current.run();
                            } catch (Exception ex) {
                                // failures of a single command are ignored
                            }
                        }
                        // Cleared once the queue is empty, so queued commands keep running
                        // before the worker waits again.
                        synchronized(commandLock) {
                            streaming = !commands.isEmpty();
                        }
                    }
                }
            } catch (Exception ex) {
                // Reached, for example, when wait() throws InterruptedException; the loop ends and
                // the commands still queued remain in the list.
                System.err.println("Streaming Exception - restarting");
            } finally {
                // Clearing the reference makes isStarted false, so the next executeCommand starts
                // a fresh worker.
                streamThread = null;
            }
        }
    }
    
}
