/*
 * Keeps six separate collections of JSON blobs, one per stage: waiting, queued, active, pending,
 * done and retry. Each collection maps a name to an ActionList. Callers add blobs one at a time
 * under a name. They read the list back with get methods, which leave the map unchanged, or with
 * take and drain methods, which also remove the name. Each instance method is synchronized on the
 * cache. Each map is created on its first add, so a read before any add returns null.
 */
package com.beldevio.android.appexe.core;

import java.util.HashMap;

import model.ActionList;
import model.JsonObject;

public class EntryCache {
  /**
   * Shared instance, built when the class loads. The constructor stays public, so a separately
   * constructed cache has its own independent maps.
   */
  private static final EntryCache instance = new EntryCache();

  public static EntryCache getInstance() {
    return instance;
  }

  /**
   * Each map stays null until its first add. A name maps to one ActionList that grows with every
   * add under that name.
   */
  private HashMap<String, ActionList> waiting;
  private HashMap<String, ActionList> queued;
  private HashMap<String, ActionList> active;
  private HashMap<String, ActionList> pending;
  private HashMap<String, ActionList> done;
  private HashMap<String, ActionList> retry;

  public EntryCache() {
  }

  /**
   * Appends blob to the list for name, or starts a new one-element list on the first add for that
   * name. The other five add methods follow the same steps on their own maps.
   */
  public synchronized void addWaiting(String name, JsonObject blob) {
    ActionList actions;
    if (waiting == null) {
      waiting = new HashMap<String, ActionList>();
    }
    if (waiting.containsKey(name)) {
      // The stored list is changed in place, so the put only stores the same reference again.
      actions = waiting.get(name);
      actions.add(blob);
      waiting.put(name, actions);
    } else {
      actions = new ActionList();
      actions.add(blob);
      waiting.put(name, actions);
    }
  }

  public synchronized void addQueued(String name, JsonObject blob) {
    ActionList actions;
    if (queued == null) {
      queued = new HashMap<String, ActionList>();
    }
    if (queued.containsKey(name)) {
      actions = queued.get(name);
      actions.add(blob);
      queued.put(name, actions);
    } else {
      actions = new ActionList();
      actions.add(blob);
      queued.put(name, actions);
    }
  }

  public synchronized void addActive(String name, JsonObject blob) {
    ActionList actions;
    if (active == null) {
      active = new HashMap<String, ActionList>();
    }
    if (active.containsKey(name)) {
      actions = active.get(name);
      actions.add(blob);
      active.put(name, actions);
    } else {
      actions = new ActionList();
      actions.add(blob);
      active.put(name, actions);
    }
  }

  public synchronized void addPending(String name, JsonObject blob) {
    ActionList actions;
    if (pending == null) {
      pending = new HashMap<String, ActionList>();
    }
    if (pending.containsKey(name)) {
      actions = pending.get(name);
      actions.add(blob);
      pending.put(name, actions);
    } else {
      actions = new ActionList();
      actions.add(blob);
      pending.put(name, actions);
    }
  }

  public synchronized void addDone(String name, JsonObject blob) {
    ActionList actions;
    if (done == null) {
      done = new HashMap<String, ActionList>();
    }
    if (done.containsKey(name)) {
      actions = done.get(name);
      actions.add(blob);
      done.put(name, actions);
    } else {
      actions = new ActionList();
      actions.add(blob);
      done.put(name, actions);
    }
  }

  public synchronized void addRetry(String name, JsonObject blob) {
    ActionList actions;
    if (retry == null) {
      retry = new HashMap<String, ActionList>();
    }
    if (retry.containsKey(name)) {
      actions = retry.get(name);
      actions.add(blob);
      retry.put(name, actions);
    } else {
      actions = new ActionList();
      actions.add(blob);
      retry.put(name, actions);
    }
  }

  /**
   * Drops the whole list for name, not a single blob. A missing map or missing name is a no-op.
   */
  public synchronized void removeWaiting(String name) {
    if (waiting != null) {
      if (waiting.containsKey(name)) {
        waiting.remove(name);
      }
    }
  }

  public synchronized void removeRetry(String name) {
    if (retry != null) {
      if (retry.containsKey(name)) {
        retry.remove(name);
      }
    }
  }

  public synchronized void removeQueued(String name) {
    if (queued != null) {
      if (queued.containsKey(name)) {
        queued.remove(name);
      }
    }
  }
  
  /**
   * Returns a new ActionList built from the stored one rather than the stored object. Returns null
   * when pending was never created or name has no entry.
   */
  public synchronized ActionList getPending(String name) {
	    ActionList ret = null;
	    if (pending != null) {
	      if (pending.containsKey(name)) {
	        ret = new ActionList(pending.get(name));
	      }
	    }
	    
	    return ret;
	  }

  /**
   * Builds the result and removes the entry under one lock, so a concurrent add cannot land
   * between the read and the removal and be lost. A second call for the same name returns null.
   */
  public synchronized ActionList takeWaiting(String name) {
    ActionList ret = null;
    if (waiting != null) {
      if (waiting.containsKey(name)) {
        ret = new ActionList(waiting.get(name));
        waiting.remove(name);
      }
    }

    return ret;
  }

  public synchronized ActionList takeQueued(String name) {
    ActionList ret = null;
    if (queued != null) {
      if (queued.containsKey(name)) {
        ret = new ActionList(queued.get(name));
        queued.remove(name);
      }
    }

    return ret;
  }

  /**
   * Same lookup as takeQueued without the removal, so repeated calls keep returning lists for the
   * same entries.
   */
  public synchronized ActionList getQueued(String name) {
    ActionList ret = null;
    if (queued != null) {
      if (queued.containsKey(name)) {
        ret = new ActionList(queued.get(name));
      }
    }

    return ret;
  }

  public synchronized ActionList getActive(String name) {
    ActionList ret = null;
    if (active != null) {
      if (active.containsKey(name)) {
        ret = new ActionList(active.get(name));
      }
    }

    return ret;
  }

  public synchronized ActionList getDone(String name) {
    ActionList ret = null;
    if (done != null) {
      if (done.containsKey(name)) {
        ret = new ActionList(done.get(name));
      }
    }

    return ret;
  }

  public synchronized ActionList takeRetry(String name) {
    ActionList ret = null;
    if (retry != null) {
      if (retry.containsKey(name)) {
        ret = new ActionList(retry.get(name));
        retry.remove(name);
      }
    }

    return ret;
  }

  /**
   * Gives the same result as takeQueued, with both checks folded into one condition.
   */
  public synchronized ActionList drainQueued(String name) {
    ActionList ret = null;
    if (queued != null && queued.containsKey(name)) {
      ret = new ActionList(queued.get(name));
      queued.remove(name);
    }

    return ret;
  }
}
