/*
 * Runs background loops and Swing timers, each registered under the IThread or ITimer object that
 * drives it so that object can stop it later. Each IThread gets its own InnerThread, which calls
 * initThread once, then loop until doLoop returns false or the stop flag is set, then stopThread,
 * and finally drops its own map entry. Timers call ITimer.loop on the Swing event thread, with
 * initTimer before start and stopTimer after stop; end stops threads first, then timers.
 */
package selveria.c3d.core.thread;

import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.thread.IThread;
import com.selveria.c3d.core.thread.IThreadController;
import com.selveria.c3d.core.thread.IThreadManager;
import com.selveria.c3d.core.thread.ITimer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.Timer;

public class CThreadManager extends CAppObject implements IThreadManager
{
  private HashMap timers = new HashMap(5);
  /**
   * Guarded by locking the map itself rather than the manager, because InnerThread.run removes its
   * own entry from its own thread.
   */
  private HashMap threads = new HashMap();

  public CThreadManager()
  {
  }

  public void createThread(String name, IThread ithread)
  {
    // The thread is stored before it starts, so a loop that ends at once can still remove it.
    InnerThread thread=new InnerThread(name,ithread); 
    synchronized(threads) { threads.put(ithread,thread); }
    thread.start();
  }
  
  public void killThread(IThread ithread)
  {
    InnerThread thread;
    synchronized(threads) { thread = (InnerThread)threads.remove(ithread); }
    // Null when the loop already ended or was never created; this does not wait for the loop to
    // finish.
    if(thread!=null) thread.killThread();
  }

  public synchronized void addTimer(final ITimer itimer, int interval, int repeat)
  {
    ActionListener action = new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        itimer.loop();
      }
    };

    Timer timer = new Timer(interval, action);
    // 0 gives a one-shot timer and 1 a repeating one; any other value keeps the Swing Timer
    // default, which repeats.
    if(repeat==0)
      timer.setRepeats(false);
    else if(repeat==1)
      timer.setRepeats(true);
      
    itimer.initTimer();
    timers.put(itimer,timer);
    timer.start();
  }

  public synchronized void removeTimer(ITimer itimer)
  {
    Timer timer = (Timer) timers.remove(itimer);
    if (timer != null)
    {
      timer.stop();
      itimer.stopTimer();
    }
  }

  public void end()
  {
    try
    {
      // killThread removes from the map, so iterate over a copy of the keys
      Object[] ithreads;
      synchronized(threads) { ithreads = threads.keySet().toArray(); }
      for (int i = 0; ithreads != null && i < ithreads.length; i++)
        killThread((IThread) ithreads[i]);
    }
    catch(Exception e) {}

    try
    {
      Object[] keys = timers.keySet().toArray();
      for (int i = 0; keys != null && i < keys.length; i++)
        removeTimer((ITimer) keys[i]);
    }
    catch(Exception e) {}
  }

  class InnerThread extends Thread implements IThreadController
  {
    /**
     * volatile so a flag set by killThread on another thread is seen by run.
     */
    private volatile boolean stop=false;
    private IThread ithread;
    
    public InnerThread(String name, IThread ithread)
    {
      super(name);
      this.ithread=ithread;
    }

    public synchronized void waitThread() throws Exception
    {
      this.wait();
    }
  
    public void sleepThread(int time) throws Exception
    {
      this.sleep(time);
    }

    public synchronized void notifyThread()
    {
      this.notify();
    }

    public void killThread()
    {
      stop=true;
      // Wakes a loop blocked in waitThread so it can reach the stop check.
      notifyThread();
    }
    
    public void run()
    {
      ithread.initThread(this);
      // The body runs at least once, even if killThread came before run started.
      do{
        ithread.loop();
        if(!ithread.doLoop()) break;
      } while(!stop);
      ithread.stopThread();
      synchronized(threads) { threads.remove(ithread); }
    }

  }

}
