/*
 * Runs platform actions and keeps the listeners and timers around them. Synchronous calls look up
 * per-class action listeners under a read/write lock and either call the action directly or wrap
 * it so the listeners fire around it. Fire-and-forget calls go to a bounded worker pool. Timed and
 * repeating actions, including the model's scheduled events, go to a separate scheduled pool. Both
 * pools share one shutdown path, which first clears every listener and then stops the executors
 * within a single grace period.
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
import com.dravivo.systemwideinterfaces.core.ICoreAction;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.UserAction;
import com.dravivo.util.classloading.Runner;
import com.dravivo.util.timezone.TimeZoneUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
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

import scala.concurrent.duration.Deadline;
import scala.concurrent.duration.FiniteDuration;

/**
 * Both executors and the listener map are created in the constructor and live as long as this
 * instance, so nothing here starts or stops them except the shutdown methods.
 */
abstract class ActionManagerBase {

	/**
	 * Worker pool for executeWithoutEvent: 10 core threads, up to the configured maximum, idle
	 * extra threads released after 60 seconds; once the bounded queue is full and all threads are
	 * busy, the default policy makes execute throw RejectedExecutionException back to the caller.
	 */
	protected final ThreadPoolExecutor pool;
	/**
	 * Ten-thread executor for one-shot and fixed-rate actions; its queue holds every task still
	 * waiting for its next run, which getScheduledActionCount reports.
	 */
	protected final ScheduledThreadPoolExecutor scheduledPool;
	/**
	 * Futures handed in from outside through addFuture; this class only stores them and gives them
	 * back by index or removes them by equality, and never waits on or cancels them itself.
	 */
	private final List<Future<?>> nonUserFutures;
	/**
	 * Listeners keyed by the exact action class they target; reads go through readLock and changes
	 * through writeLock.
	 */
	private final Map<Class<? extends ICoreAction<?>>, List<ActionListener<? extends ICoreAction<?>>>> actionListeners;
	private final ReentrantReadWriteLock lock;
	private final Lock readLock;
	private final Lock writeLock;
	protected final ILogNode logger;

	final LocalComponent component;
	private final int runtimeShutdownGracePeriod;

	public ActionManagerBase(LocalComponent component, MxRuntimeConfiguration configuration) {
		this.scheduledPool = new ScheduledThreadPoolExecutor(10);
		this.nonUserFutures = new ArrayList<Future<?>>();
		this.actionListeners = new HashMap<>(100, 0.75f);
		this.lock = new ReentrantReadWriteLock();
		this.readLock = this.lock.readLock();
		this.writeLock = this.lock.writeLock();
		this.component = component;
		this.logger = component.core().getLogger("ActionManager");
		this.pool = new ThreadPoolExecutor(10, configuration.asyncActionMaxPoolSize(), 60L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(configuration.asyncActionMaxQueueSize()));
		this.runtimeShutdownGracePeriod = configuration.runtimeShutdownGracePeriod();
	}

	/**
	 * Returns the live map itself, so a caller reading it does so without the read lock.
	 */
	Map<Class<? extends ICoreAction<?>>, List<ActionListener<? extends ICoreAction<?>>>> getActionListeners() {
		return actionListeners;
	}

	/**
	 * Wraps executeSync in a transaction only when the context is not already in one, so a nested
	 * call joins the caller's transaction and leaves its commit or rollback to the outer owner.
	 */
	public <R> R executeInTransactionSync(ICoreAction<R> action, boolean fireEvents, Object... args) {
		IContext context = action.getContext();
		boolean wasInTransaction = context.isInTransaction();

		if(!wasInTransaction) {
			context.startTransaction();
		}

		try {
			// Ending the transaction inside the try means a failure at commit time also reaches
			// the rollback below.
			R res = executeSync(action, fireEvents, args);

			if(!wasInTransaction) {
				context.endTransaction();
			}

			return res;
		} catch(Exception result) {
			if(!wasInTransaction) {
				context.rollbackTransAction();
			}

			// Every failure, including a MicroflowException that executeSync passed through
			// unchanged, leaves this method wrapped in a CoreRuntimeException.
			throw new CoreRuntimeException(result);
		}
	}

	/**
	 * Runs the action on the calling thread and returns its result; with fireEvents false, or when
	 * no listener matches, the action is called bare and no listener work is done.
	 */
	public <T extends ICoreAction<R>, R> R executeSync(T action, boolean fireEvents, Object... args) {
		if(action == null) {
			throw new IllegalArgumentException("Action should not be null");
		}

		// The lookup sits outside the try, so its own CoreRuntimeException reaches the caller
		// unwrapped.
		List<ActionListener<T>> listeners = fireEvents ? findActionListeners(action) : new ArrayList<>();

		try {
			// The context class loader is switched to the loader of the action's class for the
			// call, so code loaded through that loader can resolve its own classes during
			// execution.
			return Runner.withContextClassLoader(action.getClass().getClassLoader(), () -> {
				if(listeners.isEmpty()) {
					return action.call();
				} else {
					return new SyncEventExtendedAction<>(component, action, listeners, args).call();
				}
			});
		} catch(MicroflowException e) {
			// Microflow failures keep their own type so callers can tell them apart from other
			// errors, which are wrapped.
			throw e;
		} catch(Exception result) {
			throw new CoreRuntimeException(result);
		}
	}

	/**
	 * Hands the action to the worker pool without any listener lookup and returns at once; an
	 * exception thrown by the action is held in the returned future and only surfaces from get().
	 */
	public <R> Future<R> executeWithoutEvent(ICoreAction<R> action) {
		if(action == null) {
			throw new IllegalArgumentException("Action should not be null");
		}

		FutureTask<R> future = new FutureTask<>(action);
		pool.execute(future);
		return future;
	}

	/**
	 * Collects the listeners registered for exactly this action's runtime class, since lookup uses
	 * getClass and not supertypes, keeps those whose check accepts the action, and returns a clone
	 * of each, so per-call listener state is not shared between executions.
	 */
	protected <T extends ICoreAction<?>> List<ActionListener<T>> findActionListeners(T action) {
		List<ActionListener<T>> result = new ArrayList<>();
		readLock.lock();

		try {
			List<ActionListener<T>> listeners = (List) actionListeners.get(action.getClass());
			if(listeners != null) {
				for(ActionListener<T> listener : listeners) {
					if(listener.check(action)) {
						result.add(listener.clone());
					}
				}
			}

		} catch(Exception result2) {
			// Any failure in check or clone is wrapped; the finally block still releases the read
			// lock first.
			throw new CoreRuntimeException("An error occurred while trying to find the actionlisteners", result2);
		} finally {
			readLock.unlock();
		}

		return result;
	}

	/**
	 * Converts the absolute date into a millisecond delay; a date already in the past is rejected
	 * by computeDelay rather than run at once.
	 */
	public <R> RunnableScheduledFuture<?> schedule(ICoreAction<R> action, Date date) {
		if(date == null) {
			throw new IllegalArgumentException("Date should not be null");
		} else {
			return schedule(action, computeDelay(date), TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Builds a user-level scheduled action around the named microflow, carrying the event name,
	 * documentation and time zone, and queues it once on the scheduled pool.
	 */
	public <R> RunnableScheduledFuture<?> schedule(String microflowName, Date date, String eventName, String documentation, TimeZone scheduledEventTimeZone) {
		if(date == null) {
			throw new IllegalArgumentException("First run should not be null");
		} else {
			UserScheduledAction<R> action = new UserScheduledAction<>(component, eventName, documentation, microflowName, scheduledEventTimeZone);
			return (RunnableScheduledFuture<?>) scheduledPool.schedule((Runnable) action, computeDelay(date), TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * A delay of zero passes the check and runs the action as soon as a pool thread is free; only
	 * negative delays are refused.
	 */
	public <R> RunnableScheduledFuture<?> schedule(ICoreAction<R> action, long delay, TimeUnit timeUnit) {
		if(action == null) {
			throw new IllegalArgumentException("Action should not be null");
		} else if(delay < 0L) {
			throw new IllegalArgumentException("Delay should be larger than zero");
		} else if(timeUnit == null) {
			throw new IllegalArgumentException("Time unit shoulde not be null");
		} else {
			SystemScheduledAction<R> runnable = new SystemScheduledAction<>(action);
			return (RunnableScheduledFuture<?>) scheduledPool.schedule((Runnable) runnable, delay, timeUnit);
		}
	}

	/**
	 * The clock is read once: a date 5000 ms ahead gives a delay of 5000, while a date one
	 * millisecond behind gives -1 and throws.
	 */
	private static long computeDelay(Date date) {
		long delay = date.getTime() - System.currentTimeMillis();
		if(delay < 0L) {
			throw new IllegalArgumentException("Actions cannot be executed before the current moment");
		} else {
			return delay;
		}
	}

	/**
	 * A zero initial delay starts the first run at once; each later run is measured from the
	 * scheduled start of the one before, per the executor's fixed-rate contract.
	 */
	public <R> void scheduleAtFixedRate(ICoreAction<R> action, long initialDelay, long period, TimeUnit timeUnit) {
		if(action == null) {
			throw new IllegalArgumentException("Action should not be null");
		} else if(initialDelay < 0L) {
			throw new IllegalArgumentException("Initial delay should be larger than or equal to zero");
		} else if(period < 1L) {
			throw new IllegalArgumentException("Period should be larger than zero");
		} else if(timeUnit == null) {
			throw new IllegalArgumentException("Time unit should not be null");
		} else {
			SystemScheduledAction<R> runnable = new SystemScheduledAction<>(action);
			scheduledPool.scheduleAtFixedRate(runnable, initialDelay, period, timeUnit);
		}
	}

	public <R> void scheduleAtFixedRate(ICoreAction<R> action, Date date, long period, TimeUnit unit) {
		if(action == null) {
			throw new IllegalArgumentException("Action should not be null");
		} else if(date == null) {
			throw new IllegalArgumentException("First run should not be null");
		} else if(period < 1L) {
			throw new IllegalArgumentException("Period should be larger than zero");
		} else if(unit == null) {
			throw new IllegalArgumentException("Time unit should not be null");
		} else {
			SystemScheduledAction<R> runnable = new SystemScheduledAction<>(action);
			TimeUnit milliseconds = TimeUnit.MILLISECONDS;
			// TimeUnit.convert truncates, so 2 HOURS becomes 7,200,000 ms, while a period under
			// one millisecond becomes 0 and is then refused by the executor.
			long periodAsMillis = milliseconds.convert(period, unit);
			// No past-date check is made here; the first delay is computed from the first-run
			// instant, the period in milliseconds and a supplier of the current instant.
			long delay = ActionManager$.MODULE$.getInitialDelayMillis(date.toInstant(), periodAsMillis, Instant::now);
			scheduledPool.scheduleAtFixedRate(runnable, delay, periodAsMillis, milliseconds);
		}
	}

	/**
	 * Same path as the action overload, but the task is a user-level scheduled action built from
	 * the microflow name, event name, documentation and time zone; the microflow name itself is
	 * not checked here.
	 */
	public <R> void scheduleAtFixedRate(String microflowName, Date date, long period, TimeUnit timeUnit, String eventName, String documentation, TimeZone scheduledEventTimeZone) {
		if(date == null) {
			throw new IllegalArgumentException("First run should not be null");
		} else if(period < 1L) {
			throw new IllegalArgumentException("Period should be larger than zero");
		} else if(timeUnit == null) {
			throw new IllegalArgumentException("Time unit should not be null");
		} else {
			UserScheduledAction<R> action = new UserScheduledAction<>(component, eventName, documentation, microflowName, scheduledEventTimeZone);
			TimeUnit milliseconds = TimeUnit.MILLISECONDS;
			long periodAsMillis = milliseconds.convert(period, timeUnit);
			long delay = ActionManager$.MODULE$.getInitialDelayMillis(date.toInstant(), periodAsMillis, Instant::now);
			this.scheduledPool.scheduleAtFixedRate(action, delay, periodAsMillis, milliseconds);
		}
	}

	/**
	 * Removal only takes the old task out of the queue, and its result is ignored, so the new
	 * schedule is made even if the old run had already started or finished.
	 */
	public <R> ScheduledFuture<?> reschedule(RunnableScheduledFuture<R> future, ICoreAction<R> action, long delay, TimeUnit timeUnit) {
		this.removeScheduledFuture(future);
		return this.schedule(action, delay, timeUnit);
	}

	/**
	 * Returns true only while the task was still queued; a task that is already running is not
	 * stopped by this.
	 */
	public <R> boolean removeScheduledFuture(RunnableScheduledFuture<R> scheduledFuture) {
		if(scheduledFuture == null) {
			throw new IllegalArgumentException("Scheduled future should not be null");
		} else {
			return scheduledPool.remove(scheduledFuture);
		}
	}

	/**
	 * Clears the listeners first, so any action still running that looks them up afterwards finds
	 * none and runs without events.
	 */
	public void shutDown() {
		int activeActions = this.pool.getActiveCount();
		if(activeActions > 0) {
			logger.info("Shutting down ActionManager, waiting for " + activeActions + " actions to terminate...");
		} else {
			logger.debug("Shutting down ActionManager...");
		}

		unregisterAll();
		// With both policies off, delayed and periodic tasks still waiting are dropped at shutdown
		// instead of being run.
		scheduledPool.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
		scheduledPool.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
		scheduledPool.shutdown();
		pool.shutdown();

		// One deadline covers both pools: with a 10,000 ms grace period, if the scheduled pool
		// takes 4,000 ms to stop, the worker pool gets about 6,000 ms; once time has run out, the
		// remaining wait has zero or less time left and returns at once.
		Deadline deadline = FiniteDuration.apply(runtimeShutdownGracePeriod, TimeUnit.MILLISECONDS).fromNow();
		Arrays.asList(scheduledPool, pool).forEach(executorService -> {
			try {
				executorService.awaitTermination(deadline.timeLeft().toMillis(), TimeUnit.MILLISECONDS);
			} catch(InterruptedException e) {
				// The interrupt flag is restored instead of swallowed, so the caller can still see
				// it after the loop.
				Thread.currentThread().interrupt();
			}
		});
	}

	/**
	 * Unlike shutDown, this does not wait: running worker tasks are interrupted and queued ones
	 * are dropped.
	 */
	public void shutDownNow() {
		int activeActions = this.pool.getActiveCount();
		if(activeActions > 0) {
			logger.info("Shutting down ActionManager now, " + activeActions + " running actions will be terminated...");
		} else {
			logger.debug("Shutting down ActionManager...");
		}

		unregisterAll();
		pool.shutdownNow();
		scheduledPool.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
		scheduledPool.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
		scheduledPool.shutdownNow();
	}

	/**
	 * These counters come straight from the worker pool and, per ThreadPoolExecutor, are
	 * approximate while tasks are running.
	 */
	public int getActiveActionCount() {
		return pool.getActiveCount();
	}

	public long getCompletedActionCount() {
		return pool.getCompletedTaskCount();
	}

	public int getActionQueueSize() {
		return pool.getQueue().size();
	}

	public int getCurrentPoolSize() {
		return pool.getPoolSize();
	}

	public int getLargestPoolSize() {
		return pool.getLargestPoolSize();
	}

	/**
	 * Counts tasks waiting in the scheduled pool, including each periodic task waiting for its
	 * next run.
	 */
	public int getScheduledActionCount() {
		return scheduledPool.getQueue().size();
	}

	public void addFuture(Future<?> future) {
		if(future == null) {
			throw new IllegalArgumentException("Future should not be null");
		} else {
			nonUserFutures.add(future);
		}
	}

	public int getFuturesSize() {
		return nonUserFutures.size();
	}

	public Future<?> getFuture(int index) {
		return nonUserFutures.get(index);
	}

	public void removeFuture(Future<?> future) {
		nonUserFutures.remove(future);
	}

	/**
	 * Appends to the list for the listener's target class; registering the same listener twice
	 * adds it twice, so it would match and fire twice.
	 */
	public <T extends ICoreAction<?>> void register(ActionListener<T> actionListener) {
		if(actionListener == null) {
			throw new IllegalArgumentException("ActionListener should be != null");
		} else {
			writeLock.lock();

			try {
				List<ActionListener<T>> tmp = (List) actionListeners.get(actionListener.getTargetClass());
				if(tmp == null) {
					tmp = new ArrayList<>();
				}

				tmp.add(actionListener);
				// The put is needed when the list was just created; for an existing list it stores
				// the same instance again.
				actionListeners.put((Class<? extends ICoreAction<?>>) actionListener.getTargetClass(), (List) tmp);
			} finally {
				writeLock.unlock();
			}

		}
	}

	/**
	 * Each of these registration methods adds a callback to the single listener of the given
	 * listener class kept for that action class, creating and registering the listener on first
	 * use, so all callbacks for one action class share one listener.
	 */
	public void registerAfterCommitListener(Consumer<IDravivoObject> onCommit) {
		registerListener(CommitAction.class, UserCommitListener.class, listener -> listener.addAfterEvent(onCommit), UserCommitListener::new);
	}

	/**
	 * The synchronous flag is passed to the listener with the before-commit callback; how it is
	 * used is up to the listener.
	 */
	public void registerBeforeCommitListener(Consumer<IDravivoObject> onBeforeCommit, boolean synchronous) {
		registerListener(CommitAction.class, UserCommitListener.class, listener -> listener.addBeforeEvent(onBeforeCommit, synchronous), UserCommitListener::new);
	}

	public void registerAfterCreateListener(Consumer<IDravivoObject> onCreate) {
		registerListener(CreateAction.class, UserCreateListener.class, listener -> listener.addAfterEvent(onCreate), UserCreateListener::new);
	}

	public void registerBeforeCreateListener(Consumer<IDravivoObject> onBeforeCreate, boolean synchronous) {
		registerListener(CreateAction.class, UserCreateListener.class, listener -> listener.addBeforeEvent(onBeforeCreate, synchronous), UserCreateListener::new);
	}

	public void registerAfterChangeListener(Consumer<IDravivoObject> onChange) {
		registerListener(ChangeAction.class, UserChangeListener.class, listener -> listener.addAfterEvent(onChange), UserChangeListener::new);
	}

	public void registerBeforeChangeListener(Consumer<IDravivoObject> onBeforeChange, boolean synchronous) {
		registerListener(ChangeAction.class, UserChangeListener.class, listener -> listener.addBeforeEvent(onBeforeChange, synchronous), UserChangeListener::new);
	}

	public void registerAfterDeleteListener(Consumer<IDravivoObject> onDelete) {
		registerListener(DeleteAction.class, UserDeleteListener.class, listener -> listener.addAfterEvent(onDelete), UserDeleteListener::new);
	}

	public void registerBeforeDeleteListener(Consumer<IDravivoObject> onBeforeDelete, boolean synchronous) {
		registerListener(DeleteAction.class, UserDeleteListener.class, listener -> listener.addBeforeEvent(onBeforeDelete, synchronous), UserDeleteListener::new);
	}

	/**
	 * Finds or creates the listener, then lets the given consumer attach the callback to it.
	 */
	private <T extends UserAction<?>> void registerListener(
			Class<T> actionClass,
			Class<? extends ActionListener<T>> listenerClass,
			Consumer<ActionListener<? extends ICoreAction<?>>> listener, Supplier<? extends ActionListener<T>> supplier
	) {
		ActionListener<? extends ICoreAction<?>> actionListener = getOrInitializeListener(actionClass, listenerClass, supplier);
		listener.accept(actionListener);
	}

	<T extends UserAction<?>> ActionListener<? extends ICoreAction<?>> getOrInitializeListener(
			Class<T> actionClass,
			Class<? extends ActionListener<? extends ICoreAction<?>>> listenerClass,
			Supplier<? extends ActionListener<? extends ICoreAction<?>>> supplier
	) {
		// The read lock is released after the search and before any listener is created, so the
		// search and the registration are separate locked steps.
		return tryFindListener(actionClass, listenerClass)
				.orElseGet(() -> initAndRegisterListener(listenerClass, supplier));
	}

	private <T extends UserAction<?>, Z extends ActionListener<? extends ICoreAction<?>>>
		Optional<ActionListener<? extends ICoreAction<?>>> tryFindListener(Class<T> actionClass, Class<Z> listenerClass) {
		readLock.lock();
		try {
			// Matches by exact runtime class equality, not instanceof, and takes the first hit; an
			// action class with no entry yields an empty result.
			return Optional.ofNullable(actionListeners.get(actionClass))
					.orElse(new ArrayList<>())
					.stream()
					.filter(listener -> listener.getClass().equals(listenerClass))
					.findFirst();
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * A supplier failure is wrapped with the listener class in the message; the new listener goes
	 * through register, so it joins the map under its own target class.
	 */
	private <R extends CoreAction<?>, T extends ActionListener<R>> ActionListener<? extends ICoreAction<?>> initAndRegisterListener
			(Class<? extends ActionListener<? extends ICoreAction<?>>> listenerClass, Supplier<? extends ActionListener<? extends ICoreAction<?>>> supplier) {
		try {
			ActionListener<? extends ICoreAction<?>> listener = supplier.get();
			register(listener);
			return listener;
		} catch(Exception e) {
			throw new CoreRuntimeException(String.format("Cannot instantiate listener %s", listenerClass), e);
		}
	}

	/**
	 * Drops every listener, including the user commit, create, change and delete listeners; a
	 * later register method call creates a fresh one.
	 */
	public void unregisterAll() {
		writeLock.lock();

		try {
			actionListeners.clear();
		} finally {
			writeLock.unlock();
		}

	}

	/**
	 * The model store and the later scheduling calls use the passed component, while the choice of
	 * which events run reads the configuration of the component given to the constructor.
	 */
	public void startScheduledEvents(LocalComponent component) {
		if(component == null) {
			throw new IllegalArgumentException("LocalComponent should not be null");
		} else {
			Map<String, ModelScheduledEvent> srcMap = getScheduledEventsToExecute(component.store());


			Map.Entry<String, ModelScheduledEvent> entry;
			// The update clause runs after each entry is assigned in the body, so every selected
			// event is scheduled in turn, in the map's iteration order.
			for(Iterator<Map.Entry<String,ModelScheduledEvent>> i = srcMap.entrySet().iterator(); i.hasNext(); scheduleEvent(entry.getKey(), entry.getValue(), component)) {
				entry = i.next();
			}

		}
	}

	/**
	 * ALL keeps every model event, SPECIFIED keeps only names listed in the configuration, and
	 * NONE keeps none; the events left out are logged in the latter two cases, and any other
	 * setting yields an empty map without logging.
	 */
	private Map<String, ModelScheduledEvent> getScheduledEventsToExecute(ComponentModelStore store) {
		Map<String, ModelScheduledEvent> events = new HashMap<>();
		Configuration config = component.runtime().getConfiguration();
		Configuration.ScheduledEventExecution scheduledEventExecution = config.getScheduledEventExecution();
		if(scheduledEventExecution == Configuration.ScheduledEventExecution.ALL) {
			events.putAll(store.getScheduledEvents());
		} else {
			Set<String> myEvents;
			Map.Entry<String, ModelScheduledEvent> entry;
			if(scheduledEventExecution == Configuration.ScheduledEventExecution.SPECIFIED) {
				myEvents = config.getMyScheduledEvents();

				for(Iterator<Map.Entry<String,ModelScheduledEvent>> i = store.getScheduledEvents().entrySet().iterator(); i.hasNext(); ) {
					entry = i.next();
					if(!myEvents.contains(entry.getKey())) {
						logger.info("ActionFactory: NOT scheduling " + entry.getKey() + " (not enabled in configuration)");
					} else {
						events.put(entry.getKey(), entry.getValue());
					}
				}
			} else if(scheduledEventExecution == Configuration.ScheduledEventExecution.NONE) {
				for(Iterator<String> i = store.getScheduledEvents().keySet().iterator(); i.hasNext(); ) {
					String eventName = i.next();
					logger.info("ActionFactory: NOT scheduling " + eventName + " (disabled in configuration)");
				}
			}
		}

		return events;
	}

	private void scheduleEvent(String name, ModelScheduledEvent scheduledEvent, LocalComponent component) {
		String microFlow = scheduledEvent.getMicroflow();
		StringBuilder logMsg = (new StringBuilder("Scheduling ")).append(name);

		// The start time is written out as a UTC wall-clock string and read back below; for
		// non-UTC events the parser uses the JVM default zone, so a start that reads 09:00 in UTC
		// becomes 09:00 local, which in a UTC+2 zone is two hours earlier as an instant.
		SimpleDateFormat simpleDateFormatUTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		simpleDateFormatUTC.setTimeZone(TimeZoneUtil.getUTCTimeZone());
		String dateUTC = simpleDateFormatUTC.format(scheduledEvent.getStartDateTime());
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if(scheduledEvent.getTimeZone() == ModelTimeZoneEnum.UTC) {
			simpleDateFormat.setTimeZone(TimeZoneUtil.getUTCTimeZone());
		}

		Date date;
		try {
			date = simpleDateFormat.parse(dateUTC);
		} catch(ParseException e) {
			throw new CoreRuntimeException(e);
		}

		// The project-wide time zone setting goes with each user scheduled action; it is separate
		// from the per-event UTC choice used in parsing above.
		TimeZone scheduledEventTimeZone = TimeZone.getTimeZone(component.runtime().getModelProjectStore().getProjectSettings()
				.getModelSettings().getScheduledEventTimeZoneCode());

		int interval = scheduledEvent.getInterval();
		// An interval of zero marks a one-off event.
		if(interval == 0) {
			logMsg.append(" at ");
			logMsg.append(simpleDateFormat.format(date)).append(" (" + scheduledEvent.getTimeZone()+")" + "...");
			logger.info(logMsg.toString());
			// Requiring the start to be at least 100 ms ahead keeps computeDelay from seeing a
			// negative delay by the time schedule runs; a start in the past is logged as a warning
			// and skipped instead of throwing.
			if(date.getTime() < System.currentTimeMillis() + 100L) {
				logger.warn("Couldn't create scheduled action '" + microFlow + "'. Actions cannot be executed before the current moment.");
			} else {
				schedule(microFlow, date, scheduledEvent.getName(), scheduledEvent.getDocumentation(), scheduledEventTimeZone);
			}
		} else {
			logMsg.append(" every ").append(interval);
			logMsg.append(" ").append(scheduledEvent.getIntervalType().toString().toLowerCase(Locale.ENGLISH));
			// Adds the plural s for any interval other than 1 or -1, so 3 minutes logs as minutes
			// and 1 minute as minute.
			if(Math.abs(interval) != 1) {
				logMsg.append("s");
			}

			logMsg.append(", starting from ").append(simpleDateFormat.format(date)).append(" (" + scheduledEvent.getTimeZone()+")");
			logger.info(logMsg.toString());
			TimeUnit timeUnit = null;
			// Weeks, months and years become fixed day counts: 2 weeks gives 14 days, 3 months
			// gives 93 days, 1 year gives 365 days, no matter the calendar length.
			switch(scheduledEvent.getIntervalType()) {
				case SECOND:
					timeUnit = TimeUnit.SECONDS;
					break;
				case MINUTE:
					timeUnit = TimeUnit.MINUTES;
					break;
				case HOUR:
					timeUnit = TimeUnit.HOURS;
					break;
				case DAY:
					timeUnit = TimeUnit.DAYS;
					break;
				case WEEK:
					timeUnit = TimeUnit.DAYS;
					interval *= 7;
					break;
				case MONTH:
					timeUnit = TimeUnit.DAYS;
					interval *= 31;
					break;
				case YEAR:
					timeUnit = TimeUnit.DAYS;
					interval *= 365;
					break;
				default:
					throw new CoreRuntimeException("Unsupported interval type: " + scheduledEvent.getIntervalType());
			}

			// A negative interval reaches here as a period below 1 and is refused by
			// scheduleAtFixedRate; a start in the past is not checked here and is left to the
			// initial-delay calculation.
			scheduleAtFixedRate(microFlow, date, (long) interval, timeUnit, scheduledEvent.getName(), scheduledEvent.getDocumentation(), scheduledEventTimeZone);
		}

	}

}
