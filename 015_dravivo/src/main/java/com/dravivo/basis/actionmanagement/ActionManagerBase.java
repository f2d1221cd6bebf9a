/*
 * Runs core actions on a subclass-supplied pool, keeps a registry of action listeners keyed by
 * action class, and turns model scheduled events into timed user actions. Listener lookups take
 * the read lock and registrations or clearing take the write lock, so many lookups can run at once
 * while changes are exclusive. The Before/After register methods find or lazily create one
 * listener of a given class per action type and add a consumer to it. scheduleEvent converts an
 * event's start time and interval, then hands a UserScheduledAction to the abstract schedule or
 * scheduleAtFixedRate methods. Shutdown clears all listeners and then stops the scheduled pool and
 * the main pool.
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
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.actionmanagement.ActionListener;
import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.logging.ILogManager;
import com.dravivo.logging.ILogNode;
import com.dravivo.model.scheduledevents.ModelScheduledEvent;
import com.dravivo.model.scheduledevents.ModelTimeZoneEnum;
import com.dravivo.systemwideinterfaces.core.ICoreAction;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.UserAction;
import com.dravivo.util.NamedThreads;
import com.dravivo.util.timezone.TimeZoneUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Future;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;
import java.util.function.Supplier;

import scala.concurrent.duration.Deadline;
import scala.concurrent.duration.FiniteDuration;

abstract class ActionManagerBase {

    /**
     * Holds the timers behind scheduled actions, with 10 core threads; getScheduledActionCount
     * reads its queue, and both shutdown paths stop it along with the main pool.
     */
    protected final ScheduledThreadPoolExecutor scheduledPool = new ScheduledThreadPoolExecutor(10, new NamedThreads.Factory("ActionManager-scheduled", true));
    /**
     * A synchronized list, so each single operation on it is thread-safe.
     */
    private final List<Future<?>> nonUserFutures = Collections.synchronizedList(new ArrayList<>());
    /**
     * Keys are exact action classes: findActionListeners looks up action.getClass(), so a listener
     * registered for a superclass is not returned for a subclass action.
     */
    private final Map<Class<? extends ICoreAction<?>>, List<ActionListener<? extends ICoreAction<?>>>> actionListeners = new HashMap<>(100, 0.75f);
    /**
     * Lets many findActionListeners or tryFindListener calls read together, while register and
     * unregisterAll get exclusive access to the HashMap, which is not thread-safe by itself.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final Lock readLock = lock.readLock();
    private final Lock writeLock = lock.writeLock();

    final private ILogNode logger;
    final private ActionManagerConfiguration config;
    ILogManager logManager;

    /**
     * The statistics getters and both shutdown methods all act on whatever executor this returns.
     */
    protected abstract ThreadPoolExecutor pool();

    protected ActionManagerBase(ActionManagerConfiguration config, ILogManager logManager) {
        this.config = config;
        this.logManager = logManager;
        this.logger = logManager.getLogNode("ActionManager");
    }

    @SuppressWarnings("unused")
    Map<Class<? extends ICoreAction<?>>, List<ActionListener<? extends ICoreAction<?>>>> getActionListeners() {
        return actionListeners;
    }

    /**
     * This method is called before an {@link CoreAction} is executed. It will
     * inspect all {@link ActionListener} implementations which where
     * {@link #register(ActionListener) registered} and call
     * {@link ActionListener#check(ICoreAction) check(action)} for each of them.
     * The {@link ActionListener listeners} which return <code>true</code> will
     * be added to the returned list of {@link ActionListener listeners}.
     *
     * @throws com.dravivo.core.CoreRuntimeException When an error occurred.
     */
    protected <T extends ICoreAction<?>> List<ActionListener<T>> findActionListeners(T action) {
        // Collects the results of createClone, not the registered instances themselves, so callers
        // never get an entry of the registry back.
        List<ActionListener<T>> clones = new ArrayList<>();
        readLock.lock();
        try {
            List<ActionListener<? extends ICoreAction<?>>> listeners = actionListeners.get(action.getClass());
            if (listeners != null) {
                for (ActionListener<? extends ICoreAction<?>> listener : listeners) {
                    // Raw cast, because a wildcard-typed listener cannot otherwise accept an
                    // argument of type T.
                    if (((ActionListener) listener).check(action)) {
                        clones.add((ActionListener<T>) listener.createClone());
                    }
                }
            }
        } catch (Exception e) {
            throw new CoreRuntimeException("An error occurred while trying to find the actionlisteners", e);
        } finally {
            readLock.unlock();
        }
        return clones;
    }

    public abstract void scheduleAtFixedRate(UserScheduledAction action, Date startDate, FiniteDuration interval);

    public abstract RunnableScheduledFuture<?> schedule(UserScheduledAction action, Date targetDate);

    public void shutDown() {
        // Read before shutting down, and only used to choose between the info and debug messages.
        int activeActions = pool().getActiveCount();
        if (activeActions > 0) {
            logger.info("Shutting down ActionManager, waiting for " + activeActions + " actions to terminate...");
        } 
        else {
            logger.debug("Shutting down ActionManager...");
        }
        // Listeners are cleared first, so actions that start during the grace period find none.
        unregisterAll();
        // With both policies false, delayed and periodic tasks still waiting in the queue are
        // dropped on shutdown instead of run.
        scheduledPool.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
        scheduledPool.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        scheduledPool.shutdown();
        pool().shutdown();

        // One deadline is shared by both waits, so together they take at most the grace period:
        // with 30 s, a scheduled pool that needs 10 s leaves the main pool at most 20 s.
        Deadline deadline = config.runtimeShutdownGracePeriod().fromNow();
        Arrays.asList(scheduledPool, pool()).forEach(exec -> {
            try {
                // On an interrupt the thread's interrupt flag is restored, so waiting on the next
                // pool ends at once.
                exec.awaitTermination(deadline.timeLeft().toMillis(), TimeUnit.MILLISECONDS);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }

    public void shutDownNow() {
        int activeActions = pool().getActiveCount();
        if (activeActions > 0) {
            logger.info("Shutting down ActionManager now, " + activeActions + " running actions will be terminated...");
        } 
        else {
            logger.debug("Shutting down ActionManager...");
        }
        unregisterAll();
        // Running tasks are interrupted and queued ones dropped, first on the main pool, then on
        // the scheduled pool; unlike shutDown, nothing waits for them to end.
        pool().shutdownNow();
        scheduledPool.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
        scheduledPool.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        scheduledPool.shutdownNow();
    }

    public int getActiveActionCount() {
        return pool().getActiveCount();
    }

    public long getCompletedActionCount() {
        return pool().getCompletedTaskCount();
    }

    public int getActionQueueSize() {
        return pool().getQueue().size();
    }

    public int getCurrentPoolSize() {
        return pool().getPoolSize();
    }

    public int getLargestPoolSize() {
        return pool().getLargestPoolSize();
    }

    /**
     * Counts tasks still waiting in the scheduled queue, which includes periodic tasks that are
     * put back after each run.
     */
    public int getScheduledActionCount() {
        return scheduledPool.getQueue().size();
    }

    // NON-USER ACTIONS

    public void addFuture(Future<?> f) {
        // Null is rejected, so every entry in the list is a real future.
        if (f == null) {
            throw new IllegalArgumentException("Future should not be null");
        }

        nonUserFutures.add(f);
    }

    public int getFuturesSize() {
        return nonUserFutures.size();
    }

    /**
     * The index must be below the current size; since size and get are separate calls, other
     * threads can change the list in between.
     */
    public Future<?> getFuture(int i) {
        return nonUserFutures.get(i);
    }

    public void removeFuture(Future<?> f) {
        // Removes the first equal entry, and does nothing if f is absent.
        nonUserFutures.remove(f);
    }

    // ACTION LISTENERS

    /**
     * Registers an {@link ActionListener} as a listener of {@link CoreAction}'s
     *
     * @throws java.lang.IllegalArgumentException if actionlistener is <code>null</code>
     */
    public <T extends ICoreAction<?>> void register(ActionListener<T> actionlistener) {
        if (actionlistener == null) {
            throw new IllegalArgumentException("ActionListener should be != null");
        }

        writeLock.lock();
        try {
            // Listeners are grouped by getTargetClass, not by their own class; registering the
            // same listener twice stores it twice, and it is then checked and cloned twice.
            List<ActionListener<? extends ICoreAction<?>>> list = actionListeners.get(actionlistener.getTargetClass());
            if (list == null) {
                list = new ArrayList<>();
            }
            list.add(actionlistener);

            // Storing the list again is needed only when it was just created, but costs nothing
            // otherwise.
            actionListeners.put(actionlistener.getTargetClass(), list);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Every Before/After method adds its consumer to the single listener of that class for the
     * action type, so repeated calls pile consumers onto one listener.
     */
    public void registerAfterCommitListener(Consumer<IDravivoObject> consumer) {
        registerListener(CommitAction.class, UserCommitListener.class, l -> l.addAfterEvent(consumer), UserCommitListener::new);
    }

    public void registerBeforeCommitListener(Consumer<IDravivoObject> consumer, boolean raiseExceptionOnFalse) {
        registerListener(CommitAction.class, UserCommitListener.class, l -> l.addBeforeEvent(consumer, raiseExceptionOnFalse), UserCommitListener::new);
    }

    public void registerAfterCreateListener(Consumer<IDravivoObject> consumer) {
        registerListener(CreateAction.class, UserCreateListener.class, l -> l.addAfterEvent(consumer), UserCreateListener::new);
    }

    public void registerBeforeCreateListener(Consumer<IDravivoObject> consumer, boolean raiseExceptionOnFalse) {
        registerListener(CreateAction.class, UserCreateListener.class, l -> l.addBeforeEvent(consumer, raiseExceptionOnFalse), UserCreateListener::new);
    }

    public void registerAfterChangeListener(Consumer<IDravivoObject> consumer) {
        registerListener(ChangeAction.class, UserChangeListener.class, l -> l.addAfterEvent(consumer), UserChangeListener::new);
    }

    public void registerBeforeChangeListener(Consumer<IDravivoObject> consumer, boolean raiseExceptionOnFalse) {
        registerListener(ChangeAction.class, UserChangeListener.class, l -> l.addBeforeEvent(consumer, raiseExceptionOnFalse), UserChangeListener::new);
    }

    public void registerAfterDeleteListener(Consumer<IDravivoObject> consumer) {
        registerListener(DeleteAction.class, UserDeleteListener.class, l -> l.addAfterEvent(consumer), UserDeleteListener::new);
    }

    public void registerBeforeDeleteListener(Consumer<IDravivoObject> consumer, boolean raiseExceptionOnFalse) {
        registerListener(DeleteAction.class, UserDeleteListener.class, l -> l.addBeforeEvent(consumer, raiseExceptionOnFalse), UserDeleteListener::new);
    }

    private <T extends UserAction<?>> void registerListener(
        Class<T> actionClass,   // e.g. CommitAction
        Class<? extends ActionListener<T>> listenerClass,   // e.g. UserCommitListener
        Consumer<ActionListener<? extends ICoreAction<?>>> addEventFunction, // e.g. l -> l.addAfterEvent()
        Supplier<? extends ActionListener<T>> supplier // e.g. UserCreateListener::new
    ) {
        // Finds or creates the listener first, then adds the consumer to it outside any lock.
        ActionListener<? extends ICoreAction<?>> listener = getOrInitializeListener(actionClass, listenerClass, supplier);
        addEventFunction.accept(listener);
    }

    <T extends UserAction<?>> ActionListener<? extends ICoreAction<?>> getOrInitializeListener(
        Class<T> actionClass,  // e.g. CommitAction
        Class<? extends ActionListener<? extends ICoreAction<?>>> listenerClass,
        Supplier<? extends ActionListener<? extends ICoreAction<?>>> supplier
    ) {
        // The supplier runs only when no listener of exactly this class is registered for the
        // action class.
        return tryFindListener(actionClass, listenerClass).orElseGet(() -> initAndRegisterListener(listenerClass, supplier));
    }

    private <T extends UserAction<?>, Z extends ActionListener<? extends ICoreAction<?>>> Optional<ActionListener<? extends ICoreAction<?>>> tryFindListener(
        Class<T> actionClass,  // e.g. CommitAction
        Class<Z> listenerClass // e.g. UserCommitListener
    ) {
        readLock.lock();
        try {
            // A missing key gives an empty list, so the result is empty; class equality means a
            // subclass of listenerClass does not match.
            return Optional
                .ofNullable(actionListeners.get(actionClass))
                .orElse(new ArrayList<>())
                .stream()
                .filter(x -> x.getClass().equals(listenerClass)).findFirst();    
        } finally {
            readLock.unlock();
        }
    }

    private <R extends CoreAction<?>, T extends ActionListener<R>> ActionListener<? extends ICoreAction<?>> initAndRegisterListener(
        Class<? extends ActionListener<? extends ICoreAction<?>>> listenerClass,
        Supplier<? extends ActionListener<? extends ICoreAction<?>>> supplier
    ) {
        try {
            ActionListener<? extends ICoreAction<?>> l = supplier.get();
            register(l);
            return l;       
        } catch (Exception e) {
            // Failures of the supplier or of register are reported with the listener class in the
            // message.
            throw new CoreRuntimeException(String.format("Cannot instantiate listener %s", listenerClass), e);    
        }
    }    
    
    /**
     * Unregisters all the {@link ActionListener ActionListeners}.
     */
    public void unregisterAll() {
        writeLock.lock();
        try {
            actionListeners.clear();
        } finally {
            writeLock.unlock();
        }
    }

    // SCHEDULED EVENTS

    protected void scheduleEvent(String logPrefix, ModelScheduledEvent event, LocalComponent component) {
        // The event must name a microflow; get fails when it is empty.
        String microflowName = event.microflow().get();

        final StringBuilder logMessage = new StringBuilder("Scheduling ").append(logPrefix);

        // The start instant is written out as UTC wall-clock text, then parsed below in the
        // event's zone. For a UTC event this gives back the same instant; otherwise the text is
        // read in the JVM default zone, so 09:00:00 in UTC becomes 09:00 local, or 07:00 UTC in a
        // UTC+2 zone.
        final SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utcFormat.setTimeZone(TimeZoneUtil.utcTimeZone());
        final String startDateTimeStr = utcFormat.format(event.startDateTime());

        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (event.timeZone() == ModelTimeZoneEnum.UTC)
            format.setTimeZone(TimeZoneUtil.utcTimeZone());

        Date targetDate;
        try {
            targetDate = format.parse(startDateTimeStr);
        } catch (ParseException e) {
            throw new CoreRuntimeException(e);
        }

        if (event.interval() == 0) {
            logMessage.append(" at ").append(format.format(targetDate)).append(" (" + event.timeZone() + ")...");
            logger.info(logMessage.toString());

            // A one-off event less than 100 ms ahead, or already past, is only logged as a warning
            // and never scheduled.
            if (targetDate.getTime() < (System.currentTimeMillis() + 100)) {
                logger.warn("Couldn't create scheduled action '" + microflowName + "'. Actions cannot be executed before the current moment.");
            }
            else {
                schedule(new UserScheduledAction(component, this.logManager, event.name(), event.documentation(), microflowName), targetDate);
            }
        }
        else {
            logMessage.append(" every ").append(event.interval());
            logMessage.append(" ").append(event.intervalType().toString().toLowerCase(Locale.ENGLISH));
            // Adds the plural "s" unless the interval is 1 or -1.
            if (Math.abs(event.interval()) != 1)
                logMessage.append("s");
            logMessage.append(", starting from ").append(format.format(targetDate)).append(" (" + event.timeZone() + ")");
            logger.info(logMessage.toString());
            // Any nonzero interval, negative ones too, is passed to toDuration and scheduled at a
            // fixed rate.
            scheduleAtFixedRate(new UserScheduledAction(component, this.logManager, event.name(), event.documentation(), microflowName), targetDate, toDuration(event));
        }
    }

    /**
     * Uses fixed lengths instead of calendar arithmetic: a week is 7 days, a month 31 and a year
     * 365, so 2 MONTH gives 62 days. The long multiplier keeps the product from overflowing int.
     */
    private static FiniteDuration toDuration(ModelScheduledEvent event) {
        switch (event.intervalType()) {
            case SECOND:
                return new FiniteDuration(event.interval(), TimeUnit.SECONDS);
            case MINUTE:
                return new FiniteDuration(event.interval(), TimeUnit.MINUTES);
            case HOUR:
                return new FiniteDuration(event.interval(), TimeUnit.HOURS);
            case DAY:
                return new FiniteDuration(event.interval(), TimeUnit.DAYS);
            case WEEK:
                return new FiniteDuration(event.interval() * 7L, TimeUnit.DAYS);
            case MONTH:
                return new FiniteDuration(event.interval() * 31L, TimeUnit.DAYS);
            case YEAR:
                return new FiniteDuration(event.interval() * 365L, TimeUnit.DAYS);
        }
        // Reached for any interval type not listed in the switch.
        throw new CoreRuntimeException("Unsupported interval type: " + event.intervalType());

    }
}
