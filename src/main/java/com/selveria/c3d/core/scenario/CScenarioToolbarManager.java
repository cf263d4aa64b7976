/*
 * Keeps a list of scenario listeners and turns each open request into one event of type DEFAULT,
 * PROJECT or RUNTIME with a null scenario, delivered to every listener in registration order.
 * Nothing is opened here; the open methods only notify.
 */
package com.selveria.c3d.core.scenario;

import com.selveria.c3d.core.context.CAppObject;

import java.util.ArrayList;

/**
 * Default Implementation for the Interface IScenarioToolbarManager
 */
public class CScenarioToolbarManager extends CAppObject implements IScenarioToolbarManager
{
   private ArrayList<IScenarioListener> scenarioListeners;

   public CScenarioToolbarManager()
   {
      this.scenarioListeners = new ArrayList<IScenarioListener>( );
   }

   @Override
   public void addScenarioListener( IScenarioListener listener )
   {
      // Duplicates are kept, so a listener added twice is notified twice; remove drops only its
      // first occurrence.
      this.scenarioListeners.add( listener );
   }

   @Override
   public void removeScenarioListener( IScenarioListener listener )
   {
      this.scenarioListeners.remove( listener );
   }

   private void fireScenarioEvent( int type )
   {
      // One event instance is shared by all listeners.
      CScenarioEvent event = new CScenarioEvent( type, null );
      // Because delivery runs over an array copy, a listener may add or remove listeners without a
      // ConcurrentModificationException; such changes apply from the next event. An exception from
      // one listener stops delivery to the ones after it.
      Object[] listeners = this.scenarioListeners.toArray( );
      // iterate over a snapshot of the listeners
      for( int i = 0; i < listeners.length; i++ )
         ( (IScenarioListener) listeners[i] ).scenarioUpdate( event );
   }

   @Override
   public void openDefaultScenario() throws CScenarioManagerException
   {
      // create and fire Event
      this.fireScenarioEvent( CScenarioEvent.DEFAULT );
   }

   @Override
   public void openProjectScenario() throws CScenarioManagerException
   {
      // create and fire Event
      this.fireScenarioEvent( CScenarioEvent.PROJECT );
   }

   @Override
   public void openRuntimeScenario() throws CScenarioManagerException
   {
      // create and fire Event
      this.fireScenarioEvent( CScenarioEvent.RUNTIME );
   }

}
