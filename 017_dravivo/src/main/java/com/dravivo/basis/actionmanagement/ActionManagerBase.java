/*
 * Runs core actions synchronously, asynchronously on a bounded thread pool, or later on a
 * scheduled pool, and keeps a registry of action listeners keyed by exact action class.
 * Synchronous execution looks up matching listeners under a read lock; when any apply, the action
 * runs through SyncEventExtendedAction, otherwise it is called directly. The register* helpers
 * keep a single user listener per action class, creating and registering it on first use, and
 * attach each consumer to it. At startup, startScheduledEvents filters the model's scheduled
 * events by configuration and turns each one into a one-off or fixed-rate job on the scheduled
 * pool. Shutdown clears all listeners before stopping both pools.
 */
package com.dravivo.basis.actionmanagement;

import com.dravivo.basis.action.user.ChangeAction;
import com.dravivo.basis.action.user.CommitAction;
import com.dravivo.basis.action.user.CreateAction;
import com.dravivo.basis.action.user.DeleteAction;
import com.dravivo.basis.action.user.UserChangeListener;
import com.dravivo.basis.action.user.UserCommitListener;
import com.dravivo.basis.action.user.UserCreateListener;
import com.dravivo.basis.action.user.UserDeleteListener;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.conf.MxRuntimeConfiguration;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.actionmanagement.ActionListener;
import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.core.conf.Configuration;
import com.dravivo.logging.ILogNode;
import com.dravivo.model.scheduledevents.ModelScheduledEvent;
import com.dravivo.model.scheduledevents.ModelTimeZoneEnum;
import com.dravivo.modelstorage.ComponentModelStore;
import com.dravivo.modules.microflowengine.MicroflowException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.UserAction;
import com.dravivo.util.classloading.Runner;
import com.dravivo.util.timezone.TimeZoneUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Base class for ActionManager, contains all shared functionality
 * This class contains all generic logic that is delegated from its children ActionManager.
 **/
abstract class ActionManagerBase {
    
    /**
     * Pool for asynchronous actions. It has 10 core threads and a bounded queue, so threads beyond
     * the core are only added once the queue is full.
     */
    protected final ThreadPoolExecutor pool;
    /**
     * Pool for all delayed and periodic jobs. It keeps 10 core threads and its queue has no bound.
     */
    private final ScheduledThreadPoolExecutor scheduledPool = new ScheduledThreadPoolExecutor(10);
    /**
     * This is a synchronized list, so each single operation on it is thread-safe.
     */
    private final List<Future<?>> nonUserFutures = Collections.synchronizedList(new ArrayList<>());

    /**
     * Maps an action class to the listeners registered for exactly that class. Lookups use
     * getClass(), so a listener registered for a superclass is not found for a subclass action.
     */
    private final Map<Class<? extends CoreAction<?>>, List<ActionListener<? extends CoreAction<?>>>> actionListeners;
    /**
     * Guards actionListeners: lookups take the read lock, and register and unregisterAll take the
     * write lock.
     */
    private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
    private final Lock r = rwl.readLock();
    private final Lock w = rwl.writeLock();
    private final ILogNode logger;
    
    final LocalComponent component;

    /**
     * Built in the constructor from this component and this manager.
     */
    private final BackgroundJobRegistry backgroundJobRegistry;

    public ActionManagerBase(LocalComponent c, MxRuntimeConfiguration cb) {
		// Initial capacity 100 with load factor 0.75 lets about 75 action classes be added before
		// the map resizes.
		actionListeners =  new HashMap<>(100, 0.75f);
        component = c;
        logger = c.core().getLogger("ActionManager");
        // Core size 10, maximum and queue capacity come from the runtime configuration, and idle
        // threads above the core end after 60 seconds. ThreadPoolExecutor throws
        // IllegalArgumentException if the configured maximum is below 10.
        pool = new ThreadPoolExecutor(10, cb.asyncActionMaxPoolSize(), 60, TimeUnit.SECONDS, new ArrayBlockingQueue<>(cb.asyncActionMaxQueueSize()));
        // The cast assumes every instance is an ActionManager. Any other subclass fails here with
        // ClassCastException.
        backgroundJobRegistry = new BackgroundJobRegistry(c, (ActionManager) this);
    }

	/**
	 * Returns the live map, not a copy. The read/write locks only guard it inside this class's own
	 * methods.
	 */
	Map<Class<? extends CoreAction<?>>, List<ActionListener<? extends CoreAction<?>>>> getActionListeners() {
		return actionListeners;
	}

	public <R> R executeInTransactionSync(final CoreAction<R> coreAction, boolean withEvents, Object... params)
    {
        IContext context = coreAction.getContext();
        // A transaction is only opened here when none is active. A nested call joins the caller's
        // transaction and leaves commit or rollback to the caller.
        boolean isInTransaction = context.isInTransaction();
        if (!isInTransaction)
            context.startTransaction();
        try
        {
            // Ends the transaction only after the action returns. If endTransaction itself throws,
            // the catch below rolls back instead.
            R r = executeSync(coreAction, withEvents, params);
            if (!isInTransaction)
                context.endTransaction();
            return r;
        }
        catch (Exception e)
        {
            // Rolls back only a transaction this call opened. An outer transaction is left for its
            // owner to handle.
            if (!isInTransaction)
                context.rollbackTransAction();
            // Every failure is wrapped here, including a MicroflowException that executeSync
            // rethrew unwrapped.
            throw new com.dravivo.core.CoreRuntimeException(e);
        }
    }

    public <T extends CoreAction<R>, R> R executeSync(T coreAction, boolean withEvents, Object... params) {
        if (coreAction == null) {
            throw new IllegalArgumentException("Action should not be null");
        }
        // With events off, an empty list sends the action straight to call() below with no
        // listener lookup.
        final List<ActionListener<T>> _actionListeners = (withEvents) ? findActionListeners(coreAction) : new ArrayList<>();
        // Run the action using the class loader of the action's class
        try {
			R r = new Runner<R>() {
				@Override
				public R execute() throws Exception {
					// Also true when events were requested but no registered listener accepted the
					// action.
					if (_actionListeners.isEmpty()) {
						return coreAction.call();
					}

					// Passes the cloned listeners and the extra params along with the action.
					SyncEventExtendedAction<T,R> at = new SyncEventExtendedAction<>(component, coreAction, _actionListeners, params);
					return at.call();
				}
			}.doRunUsingClassLoaderOf(coreAction.getClass());
            return r;
        } catch (Exception e) {
			// A MicroflowException is passed on as it is, so callers can catch it by type. Every
			// other exception, including a CoreRuntimeException, is wrapped in a new
			// CoreRuntimeException.
			if (e instanceof MicroflowException) {
				throw (MicroflowException) e;
			}
			throw new CoreRuntimeException(e);
        }
    }

    /**
     * Executes an action without calling the registered ActionListeners.
     */
    public <R> Future<R> executeWithoutEvent(CoreAction<R> coreAction) {
        if (coreAction == null) {
            throw new IllegalArgumentException("Action should not be null");
        }
        // Wrapping the action in a FutureTask gives the caller a Future for its result or
        // exception.
        FutureTask<R> task = new FutureTask<>(coreAction);
        // When the queue is full and the pool is at its maximum size, ThreadPoolExecutor's default
        // policy throws RejectedExecutionException here.
        pool.execute(task);
        return task;
    }

    /*
    * Find a list of listeners that are active for the given action.
    */
    protected <T extends CoreAction<?>> List<ActionListener<T>> findActionListeners(T action) {
        List<ActionListener<T>> _actionListeners = new ArrayList<>();
        r.lock();
        try {
            // Looks up by the action's exact runtime class, matching the key register uses via
            // getTargetClass.
            List<ActionListener<? extends CoreAction<?>>> actl = actionListeners.get(action.getClass());
            if (actl != null) {
                for (ActionListener listener : actl) {
                    // Each listener decides for itself through check whether it applies to this
                    // action instance.
                    if (listener.check(action)) {
                        // The returned list holds the result of clone() for each matching
                        // listener, not the registered instance.
                        _actionListeners.add((ActionListener<T>) listener.clone());
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions from check or clone are wrapped, and the finally block still releases the
            // read lock.
            throw new CoreRuntimeException("An error occurred while trying to find the actionlisteners", e);
        } finally {
            r.unlock();
        }
        return _actionListeners;
    }

    public <R> RunnableScheduledFuture<?> schedule(CoreAction<R> action, Date runAt) {
        if (runAt == null) {
            throw new IllegalArgumentException("Date should not be null");
        }
        // Example: runAt five seconds from now gives a delay of about 5000 ms.
        return schedule(action, computeDelay(runAt), TimeUnit.MILLISECONDS);
    }
    
    public <R> RunnableScheduledFuture<?> schedule(String microflow, Date runAt, String name, String documentation, TimeZone timeZone) {
        if (runAt == null) {
            throw new IllegalArgumentException("First run should not be null");
        }

        // Wraps the named microflow in a user scheduled action that carries the event name,
        // documentation and time zone.
        UserScheduledAction userAction = new UserScheduledAction(component, name, documentation, microflow, timeZone);
        // The cast holds because the executor's default decorateTask returns a
        // RunnableScheduledFuture, which removeScheduledFuture can take later.
        return (RunnableScheduledFuture<?>) scheduledPool.schedule((Runnable) userAction, computeDelay(runAt), TimeUnit.MILLISECONDS);
    }

    private static long computeDelay(Date runAt) {
        // Example: runAt 1500 ms ahead gives 1500. A time already past gives a negative value and
        // is rejected, while exactly now gives 0 and is accepted.
        long delay = runAt.getTime() - System.currentTimeMillis();
        if (delay < 0) {
            throw new IllegalArgumentException("Actions cannot be executed before the current moment");
        }
        return delay;
    }

    public <R> RunnableScheduledFuture<?> schedule(CoreAction<R> action, long delay, TimeUnit unit) {
        if (action == null) {
            throw new IllegalArgumentException("Action should not be null");
        }
        // Only negative delays are rejected; zero runs as soon as a thread is free.
        if (delay < 0L) {
            throw new IllegalArgumentException("Delay should be larger than zero");
        }
        if (unit == null) {
            throw new IllegalArgumentException("Time unit shoulde not be null");
        }
        // Wraps the core action so the scheduled pool can run it as a Runnable.
        SystemScheduledAction<R> systemAction = new SystemScheduledAction<>(action);
        return (RunnableScheduledFuture<?>) scheduledPool.schedule((Runnable) systemAction, delay, unit);
    }
    
    public <R> void scheduleAtFixedRate(CoreAction<R> action, long initialDelay, long period, TimeUnit unit) {
        if (action == null) {
            throw new IllegalArgumentException("Action should not be null");
        }
        if (initialDelay < 0L) {
            throw new IllegalArgumentException("Initial delay should be larger than or equal to zero");
        }
        if (period < 1L) {
            throw new IllegalArgumentException("Period should be larger than zero");
        }
        if (unit == null) {
            throw new IllegalArgumentException("Time unit should not be null");
        }
        SystemScheduledAction<R> systemAction = new SystemScheduledAction<>(action);
        // The future is discarded, so this job cannot be removed through removeScheduledFuture. It
        // repeats until the scheduled pool shuts down, or until a run throws, since the executor
        // then suppresses later runs.
        scheduledPool.scheduleAtFixedRate(systemAction, initialDelay, period, unit);
    }
    
    public <R> void scheduleAtFixedRate(CoreAction<R> action, Date firstRun, long period, TimeUnit unit) {
        if (action == null) {
            throw new IllegalArgumentException("Action should not be null");
        }
        if (firstRun == null) {
            throw new IllegalArgumentException("First run should not be null");
        }
        if (period < 1L) {
            throw new IllegalArgumentException("Period should be larger than zero");
        }
        if (unit == null) {
            throw new IllegalArgumentException("Time unit should not be null");
        }
        SystemScheduledAction<R> systemAction = new SystemScheduledAction<>(action);
        // Converting to milliseconds lets the catch-up loop below step in the same unit as the
        // clock.
        long periodMS = TimeUnit.MILLISECONDS.convert(period, unit);
        
        // Advance the first run in steps of the period until it is no longer in the past
        long start = firstRun.getTime();
        // Example: firstRun 10:00, period one hour, now 12:30; start moves to 11:00, 12:00, then
        // 13:00, giving a delay of 30 minutes. A firstRun in the future is kept as it is.
        while (start - System.currentTimeMillis() < 0) {
            start += periodMS;
        }
        long delay = start - System.currentTimeMillis();
        
        scheduledPool.scheduleAtFixedRate(systemAction, delay, periodMS, TimeUnit.MILLISECONDS);
    }

    public <R> void scheduleAtFixedRate(String microflowName, Date firstRun, long period, TimeUnit unit, String name, String documentation, TimeZone timeZone)
    {
        if (firstRun == null) {
            throw new IllegalArgumentException("First run should not be null");
        }
        if (period < 1L) {
            throw new IllegalArgumentException("Period should be larger than zero");
        }
        if (unit == null) {
            throw new IllegalArgumentException("Time unit should not be null");
        }
        // The microflow name, event name, documentation and time zone travel with the action. The
        // raw type parameter R is unused here.
        UserScheduledAction<R> uma = new UserScheduledAction<>(component, name, documentation, microflowName, timeZone);
        long periodMS = TimeUnit.MILLISECONDS.convert(period, unit);
        
        // Advance the first run in steps of the period until it is no longer in the past
        long start = firstRun.getTime();
        // Same catch-up as the core-action variant: missed periods are skipped rather than run at
        // once.
        while (start - System.currentTimeMillis() < 0) {
            start += periodMS;
        }
        long delay = start - System.currentTimeMillis();
        
        // As with the other fixed-rate methods, no handle is returned, so only shutdown stops this
        // job.
        scheduledPool.scheduleAtFixedRate(uma, delay, periodMS, TimeUnit.MILLISECONDS);
    }
    
    public <R> void scheduleWithFixedDelay(CoreAction<R> action, long initialDelay, long delay, TimeUnit unit) {
        if (action == null) {
            throw new IllegalArgumentException("Action should not be null");
        }
        if (initialDelay < 0L) {
            throw new IllegalArgumentException("Initial delay should be larger than or equal to zero");
        }
        if (delay < 1L) {
            throw new IllegalArgumentException("Delay should be larger than zero");
        }
        if (unit == null) {
            throw new IllegalArgumentException("Time unit should not be null");
        }
        // Unlike the fixed-rate methods, the delay is counted from the end of one run to the start
        // of the next.
        SystemScheduledAction<R> systemAction = new SystemScheduledAction(action);
        scheduledPool.scheduleWithFixedDelay(systemAction, initialDelay, delay, unit);
    }
    
    public <R> ScheduledFuture<?> reschedule(RunnableScheduledFuture<R> future, CoreAction<R> action, long delay, TimeUnit unit) {
        // The result of the removal is ignored, so the new job is scheduled even if the old future
        // was not in the queue. A null future throws before anything is scheduled.
        removeScheduledFuture(future);
        return schedule(action, delay, unit);
    }
    
    public <R> boolean removeScheduledFuture(RunnableScheduledFuture<R> future) {
        if (future == null) {
            throw new IllegalArgumentException("Scheduled future should not be null");
        }
        // ThreadPoolExecutor.remove only takes the task out of the queue. It returns false if the
        // task is already running or gone, and it does not interrupt a running task.
        return scheduledPool.remove(future);
    }
            
    public void shutDown() {
        // The active count is only a snapshot for the log message.
        int active = pool.getActiveCount();
        if (active > 0)
            logger.info("Shutting down ActionManager, waiting for " + active + " actions to terminate...");
        else
            logger.debug("Shutting down ActionManager...");
        
        // Listeners are dropped first, so actions still running or queued may find no listeners
        // when they look them up.
        unregisterAll();
        // Queued and running asynchronous actions still finish, but no new ones are accepted. The
        // method returns without waiting.
        pool.shutdown();
        // Both policies set to false make shutdown drop pending delayed and periodic jobs instead
        // of letting them run.
        scheduledPool.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
        scheduledPool.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        scheduledPool.shutdown();
    }

    public void shutDownNow() {
        int active = pool.getActiveCount();
        if (active > 0)
            logger.info("Shutting down ActionManager now, " + active + " running actions will be terminated...");
        else
            logger.debug("Shutting down ActionManager...");
        
        unregisterAll();
        // Interrupts running asynchronous actions and drops the queued ones.
        pool.shutdownNow();
        scheduledPool.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
        scheduledPool.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);    
        // Also interrupts scheduled jobs that are running right now.
        scheduledPool.shutdownNow();
    }
            
    /* ------ Statistics ------ */
    
    /**
     * @return the total number of actions currently running inside the action manager
     */
    public int getActiveActionCount() {
        // ThreadPoolExecutor reports this count as an approximation. Jobs on the scheduled pool
        // are not included.
        return pool.getActiveCount();
    }

    /**
     * @return the total number of actions that have completed since application startup
     */
    public long getCompletedActionCount() {
        return pool.getCompletedTaskCount();
    }

    /**
     * @return the total number of actions currently waiting for execution in the action manager.
     */
    public int getActionQueueSize() {
        // Counts actions waiting in the bounded queue, not those already running.
        return pool.getQueue().size();
    }

    /**
     * @return current number of threads in the pool of threads that perform asynchronous user actions.
     */
    public int getCurrentPoolSize() {
        return pool.getPoolSize();
    }

    /**
     * @return the largest number of threads ever in the pool of threads that perform asynchronous user actions.
     */
    public int getLargestPoolSize() {
        return pool.getLargestPoolSize();
    }

    /**
     * @return the number of scheduled actions that still need to run.
     */
    public int getScheduledActionCount() {
        // Periodic jobs stay in this queue between runs, and cancelled futures stay until their
        // delay passes unless removed, so each of these counts here.
        return scheduledPool.getQueue().size();
    }
        
    
    public void addFuture(Future<?> future) {
        if (future == null) {
            throw new IllegalArgumentException("Future should not be null");
        }
        // The list is synchronized, so adding from several threads needs no extra lock.
        nonUserFutures.add(future);
    }
    
    public int getFuturesSize() {
        return nonUserFutures.size();
    }
    
    public Future<?> getFuture(int position) {
        // Each call locks the list on its own, so reading the size and then an index are separate
        // steps. An index out of range throws IndexOutOfBoundsException.
        return nonUserFutures.get(position);
    }
    
    public void removeFuture(Future<?> future) {
        // Removes the first equal entry. A future that is not in the list leaves the list
        // unchanged.
        nonUserFutures.remove(future);
    }
    
    
    /*
    * Listeners
    */
    /**
     * Register an action listener.
     */
    public <T extends CoreAction<?>> void register(ActionListener<T> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("ActionListener should be != null");
        }

        w.lock();
        try {
            // Listeners are grouped under the class they report from getTargetClass, which is the
            // key findActionListeners looks up.
            List actl = actionListeners.get(listener.getTargetClass());
            if ( actl == null ) {
               actl = new ArrayList<ActionListener<T>>();
            }
            // No duplicate check: registering the same listener twice adds it twice, and it is
            // then cloned and run twice per action.
            actl.add(listener);
            actionListeners.put(listener.getTargetClass(), actl );
        } finally {
            w.unlock();
        }
    }

    public void registerAfterCommitListener(Consumer<List<IDravivoObject>> listener){
    	// Each register* method below follows this pattern: find or create the one user listener
    	// for the action class, then add the consumer to it. All after-commit consumers therefore
    	// share one UserCommitListener.
    	registerListener(CommitAction.class, UserCommitListener.class, x->x.addAfterEvent(listener, List.class), ()->new UserCommitListener(this.component));
	}

	public void registerBeforeCommitListener(Consumer<List<IDravivoObject>> listener, boolean async){
    	// Before-events take an async flag, which is passed straight to addBeforeEvent.
    	// After-events have no such flag.
    	registerListener(CommitAction.class, UserCommitListener.class, x->x.addBeforeEvent(listener, List.class, async), ()->new UserCommitListener(this.component));
	}

	public void registerAfterCreateListener(Consumer<IDravivoObject> listener){
    	registerListener(CreateAction.class, UserCreateListener.class, x->x.addAfterEvent(listener, IDravivoObject.class), ()->new UserCreateListener(this.component));
	}

	public void registerBeforeCreateListener(Consumer<IDravivoObject> listener, boolean async){
    	registerListener(CreateAction.class, UserCreateListener.class, x->x.addBeforeEvent(listener, IDravivoObject.class, async), ()->new UserCreateListener(this.component));
	}

    public void registerAfterChangeListener(Consumer<IDravivoObject> listener){
    	registerListener(ChangeAction.class, UserChangeListener.class, x->x.addAfterEvent(listener, IDravivoObject.class), ()->new UserChangeListener(this.component));
	}

	public void registerBeforeChangeListener(Consumer<IDravivoObject> listener, boolean async){
    	registerListener(ChangeAction.class, UserChangeListener.class, x->x.addBeforeEvent(listener, IDravivoObject.class, async), ()->new UserChangeListener(this.component));
	}

    public void registerAfterDeleteListener(Consumer<List<IDravivoObject>> listener) {
    	registerListener(DeleteAction.class, UserDeleteListener.class, x->x.addAfterEvent(listener, List.class), ()->new UserDeleteListener(this.component));
	}

	public void registerBeforeDeleteListener(Consumer<List<IDravivoObject>> listener, boolean async){
    	registerListener(DeleteAction.class, UserDeleteListener.class, x->x.addBeforeEvent(listener, List.class, async), ()->new UserDeleteListener(this.component));
	}

    private <T extends UserAction<?>> void registerListener(Class<T> actionClass, Class<? extends ActionListener<T>> listenerClass, Consumer<ActionListener<? extends CoreAction<?>>> func, Supplier<? extends ActionListener<T>> supplier){
    	// The listener is found or created first, and the consumer is attached afterwards, outside
    	// any lock.
    	ActionListener<? extends CoreAction<?>> x = getOrInitializeListener(actionClass, listenerClass, supplier);
    	func.accept(x);
	}

	<T extends UserAction<?>> ActionListener<? extends CoreAction<?>> getOrInitializeListener(Class<T> actionClass, Class<? extends ActionListener<? extends CoreAction<?>>> listenerClass, Supplier<? extends ActionListener<? extends CoreAction<?>>> supplier){
    	Optional<ActionListener<? extends CoreAction<?>>> optional = tryFindListener(actionClass, listenerClass);
    	// orElseGet only builds and registers a new listener when the lookup found none, so an
    	// existing one is reused.
    	return optional.orElseGet(()->initAndRegisterListener(listenerClass, supplier));
	}

	private <T extends UserAction<?>, Z extends ActionListener<? extends CoreAction<?>>> Optional<ActionListener<? extends CoreAction<?>>> tryFindListener(Class<T> actionClass, Class<Z> listenerClass) {
		r.lock();
		try {
			// A missing entry is treated as an empty list, so the lookup yields an empty Optional
			// instead of failing.
			List<ActionListener<? extends CoreAction<?>>> listeners = Optional.ofNullable(actionListeners.get(actionClass)).orElse(new ArrayList<>());
			// Matches on the listener's exact class. A subclass of the requested listener class is
			// not treated as a match.
			return listeners.stream().filter(x -> x.getClass().equals(listenerClass)).findFirst();
		}
		finally {
			r.unlock();
		}
	}

	private <R extends CoreAction<?>, T extends ActionListener<R>> ActionListener<? extends CoreAction<?>> initAndRegisterListener(Class<? extends ActionListener<? extends CoreAction<?>>> listenerClass, Supplier<? extends ActionListener<? extends CoreAction<?>>> supplier){
		try {
			ActionListener<? extends CoreAction<?>> listener = supplier.get();
			// Registers under the listener's own target class, so later tryFindListener calls for
			// that action class return this instance.
			register((ActionListener<R>) listener);
			return listener;
		}
		catch(Exception e) {
			// Any failure from the supplier or from register is wrapped with the listener class
			// named in the message.
			throw new CoreRuntimeException(String.format("Cannot instantiate listener %s", listenerClass), e);
		}
	}

    /**
     * Unregister all action listeners
     */
    public void unregisterAll() {
        w.lock();
        try {
            // Also drops the shared user listeners, so the next register* call creates and
            // registers fresh ones.
            actionListeners.clear();
        } finally {
            w.unlock();
        }
    }

    public BackgroundJobRegistry getBackgroundJobRegistry() {
        return backgroundJobRegistry;
    }
    
    /* ---- Implementation of: Recurring Scheduled Event running ---*/
    public void startScheduledEvents(LocalComponent comp) {
        if (comp == null) {
            throw new IllegalArgumentException("LocalComponent should not be null");
        }
        
        // Events come from the given component's store, while the choice between ALL, SPECIFIED
        // and NONE is read from this manager's own component configuration.
        Map<String, ModelScheduledEvent> scheduledEvents = getScheduledEventsToExecute(comp.store());
        
        for (Map.Entry<String, ModelScheduledEvent> entry : scheduledEvents.entrySet()) {
            scheduleEvent(entry.getKey(), entry.getValue(), comp);
        }
    }
    
    private Map<String, ModelScheduledEvent> getScheduledEventsToExecute(ComponentModelStore store) {
        Map<String, ModelScheduledEvent> scheduledEvents = new HashMap<>();
        
        Configuration config = component.runtime().getConfiguration();
        Configuration.ScheduledEventExecution behaviour = config.getScheduledEventExecution();
        // A behaviour matching none of the three branches returns an empty map and logs nothing.
        if (behaviour == Configuration.ScheduledEventExecution.ALL) {
            // Pick all events that are defined
            scheduledEvents.putAll(store.getScheduledEvents());
        } 
        else if (behaviour == Configuration.ScheduledEventExecution.SPECIFIED) {
            // Pick all events that are both, defined AND mentioned in the config
            Set<String> specified = config.getMyScheduledEvents();
            for (Map.Entry<String, ModelScheduledEvent> entry : store.getScheduledEvents().entrySet()) {
                // Example: configuration lists {A} and the model defines A and B; A is scheduled
                // and B is only logged.
                if (specified.contains(entry.getKey())) {
                    scheduledEvents.put(entry.getKey(), entry.getValue());
                }
                else {
                    logger.info("ActionFactory: NOT scheduling " + entry.getKey() + " (not enabled in configuration)");
                }
            }
        } 
        else if (behaviour == Configuration.ScheduledEventExecution.NONE) {
            // None gotta be scheduled, but inform that nothing is going to happen
            for (String key : store.getScheduledEvents().keySet()) {
                logger.info("ActionFactory: NOT scheduling " + key + " (disabled in configuration)");
            }
        }
        
        return scheduledEvents;
    }

    private void scheduleEvent(final String eventName, final ModelScheduledEvent event, LocalComponent comp) {
        // The named microflow is what each scheduled run executes.
        final String microflowName = event.getMicroflow();

        StringBuilder msg = new StringBuilder("Scheduling ").append(eventName);
        
        // Format the start time in UTC and parse it again in the event's time zone
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        formatter.setTimeZone(TimeZoneUtil.getUTCTimeZone());
        // Renders the stored start time as a wall-clock string in UTC.
        String eventStartDateTimeAsString = formatter.format(event.getStartDateTime());

        formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Without setTimeZone, SimpleDateFormat uses the JVM default time zone. For a non-UTC
        // event the UTC wall-clock text is read back as local time; for example, 09:00 UTC with a
        // UTC+2 default becomes 09:00 local, which is 07:00 UTC.
        if (event.getTimeZone() == ModelTimeZoneEnum.UTC)
            formatter.setTimeZone(TimeZoneUtil.getUTCTimeZone());

        Date firstTime = null;
        try {
            firstTime = formatter.parse(eventStartDateTimeAsString);
        }
        catch (ParseException e) {
            throw new CoreRuntimeException(e);
        }
        // This project-wide zone is handed to the user scheduled action and does not affect
        // firstTime. TimeZone.getTimeZone returns GMT for an unknown code.
        TimeZone timeZone = TimeZone.getTimeZone(comp.runtime().getModelProjectStore().getProjectSettings().getModelSettings().getScheduledEventTimeZoneCode());
        // This scheduled event runs only once. 
        if (event.getInterval() == 0) {
            msg.append(" at ");
            msg.append(formatter.format(firstTime)).append(" (" + event.getTimeZone() + ")...");
            logger.info(msg.toString());
            
            // Start times that have passed, or are less than 100 ms ahead, are logged and skipped
            // instead of scheduled.
            if (firstTime.getTime() < System.currentTimeMillis() + 100) {
                logger.warn("Couldn't create scheduled action '" + microflowName + "'. Actions cannot be executed before the current moment.");
            } else {
                schedule(microflowName, firstTime, event.getName(), event.getDocumentation(), timeZone);
            }
        }
        else {
            // Example: interval 3 of type HOUR logs "Scheduling X every 3 hours, starting from
            // ...". An interval of 1 or -1 keeps the singular.
            msg.append(" every ").append(event.getInterval());
            msg.append(" ").append(event.getIntervalType().toString().toLowerCase(Locale.ENGLISH));
            if (Math.abs(event.getInterval()) != 1)
                msg.append("s");
            msg.append(", starting from ").append(formatter.format(firstTime)).append(" (" + event.getTimeZone() + ")");
            logger.info(msg.toString());
            
            // Scheduled-event must be repeated
            TimeUnit unit = null;
            int interv = 0;
            switch (event.getIntervalType()) {
                // Seconds through days map directly onto a TimeUnit with the interval unchanged.
                case SECOND:
                    unit = TimeUnit.SECONDS;
                    interv = event.getInterval();
                    break;
                case MINUTE:
                    unit = TimeUnit.MINUTES;
                    interv = event.getInterval();
                    break;
                case HOUR:
                    unit = TimeUnit.HOURS;
                    interv = event.getInterval();
                    break;
                case DAY:
                    unit = TimeUnit.DAYS;
                    interv = event.getInterval();
                    break;
                case WEEK:
                    // Longer types are turned into a day count: 2 weeks gives 14 days, 2 months 62
                    // days, and 1 year 365 days.
                    unit = TimeUnit.DAYS;
                    interv = event.getInterval() * 7;
                    break;
                case MONTH:
                    unit = TimeUnit.DAYS;
                    interv = event.getInterval() * 31;
                    break;
                case YEAR:
                    unit = TimeUnit.DAYS;
                    interv = event.getInterval() * 365;
                    break;
            }
            
            // First-time in the past is fixed, since we run 'scheduleAtFixedRate'
            scheduleAtFixedRate(microflowName, firstTime , interv, unit, event.getName(), event.getDocumentation(), timeZone);
        }
    }
}
