/*
 * Runs user-facing action management: it keeps a registry of action listeners keyed by exact
 * action class, a 10-core-thread scheduled executor, and a subclass-supplied executor for ordinary
 * actions. A read-write lock guards the registry, so lookups share the read lock and registration
 * and clearing take the write lock. The register*Listener helpers keep one listener per action
 * class and add consumers to it, creating and registering that listener on first use. Shutdown
 * clears the registry before stopping both executors. Monitoring getters and a plain list of
 * non-user futures are exposed alongside.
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
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.actionmanagement.ActionListener;
import com.dravivo.logging.ILogManager;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.core.ICoreAction;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.UserAction;
import com.dravivo.util.NamedThreads;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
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
     * Holds the delayed and periodic tasks; getScheduledActionCount reports the size of its queue,
     * and both shutdown paths stop it together with pool().
     */
    protected final ScheduledThreadPoolExecutor scheduledPool =
            new ScheduledThreadPoolExecutor(10, new NamedThreads.Factory("ActionManager-scheduled", true));

    /**
     * Not covered by the read-write lock; the future methods below read and change it directly.
     */
    private final List<Future<?>> nonUserFutures = new ArrayList<>();

    /**
     * Keys are exact runtime classes, so an action whose class is a subclass of a registered class
     * finds no listeners. Values keep registration order. With capacity 100 and load factor 0.75,
     * the map resizes only after about 75 classes.
     */
    private final Map<Class<? extends ICoreAction<?>>, List<ActionListener<? extends ICoreAction<?>>>> actionListeners =
            new HashMap<>(100, 0.75f);

    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final Lock readLock = lock.readLock();
    private final Lock writeLock = lock.writeLock();
    ILogManager logManager;
    private final ILogNode logger;
    private final ActionManagerConfiguration config;

    protected ActionManagerBase(ActionManagerConfiguration config, ILogManager logManager) {
        this.config = config;
        this.logManager = logManager;
        this.logger = logManager.getLogNode("ActionManager");
    }

    /**
     * Called anew by every shutdown and monitoring method, so every reading reflects whatever
     * executor the subclass returns at that moment.
     */
    protected abstract ThreadPoolExecutor pool();


    /**
     * Returns the live map with no lock and no copy, so changes made through it bypass the
     * read-write lock.
     */
    Map<Class<? extends ICoreAction<?>>, List<ActionListener<? extends ICoreAction<?>>>> getActionListeners() {
        return actionListeners;
    }

    @SuppressWarnings("unchecked")
    protected <T extends ICoreAction<?>> List<ActionListener<T>> findActionListeners(T action) {
        List<ActionListener<T>> result = new ArrayList<>();

        readLock.lock();

        try {
            // The double cast through List<?> is needed because the map's values are typed with
            // wildcards and cannot be cast straight to List<ActionListener<T>>.
            @SuppressWarnings("SuspiciousMethodCalls")
            List<ActionListener<T>> fixedActionListeners = (List<ActionListener<T>>) (List<?>) actionListeners.get(action.getClass());

            if (fixedActionListeners != null) {
                for (ActionListener<T> fixedActionListener : fixedActionListeners) {
                    if (fixedActionListener.check(action)) {
                        result.add(fixedActionListener.createClone());
                    }
                }
            }
        } catch (Exception e) {
            throw new CoreRuntimeException("An error occurred while trying to find the actionlisteners", e);

        } finally {
            readLock.unlock();
        }

        return result;
    }

    public abstract void scheduleAtFixedRate(UserScheduledAction action, Date firstTime, FiniteDuration period);

    public abstract RunnableScheduledFuture<?> schedule(UserScheduledAction action, Date date);

    /**
     * Clears listeners first, then turns off both after-shutdown policies before calling
     * shutdown(). Calling shutdown() first would let queued delayed tasks and periodic tasks keep
     * running under the default policies.
     */
    public void shutDown() {
        int activeCount = pool().getActiveCount();

        if (activeCount > 0) {
            logger.info("Shutting down ActionManager, waiting for " + activeCount + " actions to terminate...");
        } else {
            logger.debug("Shutting down ActionManager...");
        }

        unregisterAll();

        // disable scheduled actions continue after shutdown
        scheduledPool.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
        // disable scheduled actions execution on shutdown
        scheduledPool.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);

        scheduledPool.shutdown();
        pool().shutdown();

        // One deadline covers both waits, so the scheduled pool's wait uses up part of the grace
        // period. For example, with a 30 s grace period and 10 s spent on scheduledPool, pool()
        // gets about 20 s. Once the deadline has passed, the timeout is not positive, so
        // awaitTermination returns at once.
        Deadline deadline = config.runtimeShutdownGracePeriod().fromNow();
        Arrays.asList(scheduledPool, pool())
                .forEach(executor -> {
                    try {
                        executor.awaitTermination(deadline.timeLeft().toMillis(), TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag so the caller can still see the interruption
                        // after this method returns.
                        Thread.currentThread().interrupt();
                    }
                });
    }

    /**
     * Does not wait for termination. pool().shutdownNow() interrupts running tasks, and the list
     * of tasks that never started is discarded.
     */
    public void shutDownNow() {
        int activeCount = pool().getActiveCount();

        if (activeCount > 0) {
            logger.info("Shutting down ActionManager now, " + activeCount + " running actions will be terminated...");
        } else {
            logger.debug("Shutting down ActionManager...");
        }

        unregisterAll();
        pool().shutdownNow();

        scheduledPool.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
        scheduledPool.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        scheduledPool.shutdownNow();

    }

	/*
     * Monitoring methods
	 */

    public int getActiveActionCount() {
        // ThreadPoolExecutor gives approximate figures here, so the monitoring values suit
        // reporting, not control decisions.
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

    public int getScheduledActionCount() {
        return scheduledPool.getQueue().size();
    }
	
	/*
	 * Future queue of non-user actions
	 */

    /**
     * Adds a future to the queue.
     *
     * @throws IllegalArgumentException when <code>future</code> is null.
     */
    public void addFuture(Future<?> future) {
        // Rejects null so that getFuture never hands a null element back to callers.
        if (future == null) {
            throw new IllegalArgumentException("Future should not be null");
        }
        this.nonUserFutures.add(future);
    }

    /**
     * Thread-unsafe method to return the size of the handles queue.
     *
     * @return The size of the handles queue.
     */
    public int getFuturesSize() {
        return this.nonUserFutures.size();
    }

    /**
     * Thread-unsafe way to return an item in the handles queue.
     *
     * @return The item in the Future queue at the given position.
     */
    public Future<?> getFuture(int i) {
        return this.nonUserFutures.get(i);
    }

    /**
     * Thread-unsafe way to remove an item from the Future queue.
     */
    public void removeFuture(Future<?> future) {
        // Removes only the first element equal to future; a future that is not in the list leaves
        // it unchanged.
        this.nonUserFutures.remove(future);
    }
    
	/*
     * Listener methods
	 * 
	 */

    /**
     * Registers an {@code ActionListener} under its target class.
     *
     * @throws IllegalArgumentException when <code>listener</code> is null.
     * @see ActionListener
     */
    public <T extends ICoreAction<?>> void register(ActionListener<T> listener) {
        // Appends without a duplicate check, so registering the same listener twice makes it match
        // twice in findActionListeners.
        if (listener == null) {
            throw new IllegalArgumentException("ActionListener should be != null");
        }

        writeLock.lock();

        try {
            // The list is created only for a new class; re-putting an existing list just replaces
            // the same reference.
            List<ActionListener<? extends ICoreAction<?>>> list = actionListeners.get(listener.getTargetClass());
            if (list == null) {
                list = new ArrayList<>();
            }

            list.add(listener);
            actionListeners.put(listener.getTargetClass(), list);
        } finally {
            writeLock.unlock();
        }
    }

    public void registerAfterCommitListener(Consumer<IDravivoObject> consumer) {
        // Each action class gets a single shared listener: the first call for CommitAction creates
        // and registers a UserCommitListener, and later before and after calls add their consumers
        // to that same instance.
        registerListener(CommitAction.class, UserCommitListener.class, l -> l.addAfterEvent(consumer), UserCommitListener::new);
    }

    public void registerBeforeCommitListener(Consumer<IDravivoObject> consumer, boolean raiseExceptionOnFalse) {
        // raiseExceptionOnFalse is handed to the shared listener together with the consumer.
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
            Class<T> actionClass,
            Class<? extends ActionListener<T>> listenerClass,
            Consumer<ActionListener<? extends ICoreAction<?>>> consumer,
            Supplier<? extends ActionListener<T>> factory
    ) {
        // The listener is found or created before the consumer is attached, so the consumer is
        // always added to an instance that is in the registry.
        final ActionListener<? extends ICoreAction<?>> listener = getOrInitializeListener(actionClass, listenerClass, factory);
        consumer.accept(listener);
    }

    <T extends UserAction<?>> ActionListener<? extends ICoreAction<?>> getOrInitializeListener(
            Class<T> actionClass,
            Class<? extends ActionListener<? extends ICoreAction<?>>> listenerClass,
            Supplier<? extends ActionListener<? extends ICoreAction<?>>> factory
    ) {
        // Looks up under the read lock and, only if nothing is found, builds the listener through
        // the factory and registers it under the write lock.
        return tryFindListener(actionClass, listenerClass)
                .orElseGet(() -> initAndRegisterListener(listenerClass, factory));
    }

    private <T extends UserAction<?>, Z extends ActionListener<? extends ICoreAction<?>>> Optional<ActionListener<? extends ICoreAction<?>>> tryFindListener(
            Class<T> actionClass,
            Class<Z> listenerClass
    ) {
        readLock.lock();
        try {
            // A missing key yields an empty stream and so an empty Optional. Matching uses the
            // exact runtime class, and the first match in registration order wins.
            return Optional.ofNullable(actionListeners.get(actionClass))
                    .orElse(new ArrayList<>())
                    .stream()
                    .filter(a -> a.getClass().equals(listenerClass))
                    .findFirst();
        } finally {
            readLock.unlock();
        }
    }

    private ActionListener<? extends ICoreAction<?>> initAndRegisterListener(
            Class<? extends ActionListener<? extends ICoreAction<?>>> listenerClass,
            Supplier<? extends ActionListener<? extends ICoreAction<?>>> factory
    ) {
        // Any exception from the factory or from register is rethrown as CoreRuntimeException,
        // naming the listener class.
        try {
            final ActionListener<? extends ICoreAction<?>> listener = factory.get();

            register(listener);
            return listener;
        } catch (Exception e) {
            throw new CoreRuntimeException(String.format("Cannot instantiate listener %s", listenerClass), e);
        }
    }


    /**
     * This also removes the shared commit, create, change and delete listeners, so the next
     * register*Listener call creates a fresh instance with no consumers.
     */
    public void unregisterAll() {
        writeLock.lock();

        try {
            actionListeners.clear();
        } finally {
            writeLock.unlock();
        }

    }

}
