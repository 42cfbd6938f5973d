package com.Renrivo.android.slitte.utils.events;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * Otto-Bus der App. Events werden immer im Main-Thread zugestellt, egal aus welchem Thread gepostet wird.
 */
public class EventBus extends Bus
{
    private static EventBus m_instance = null;
    private static EventBus m_notificationInstance = null;

    private final Handler m_mainHandler = new Handler(Looper.getMainLooper());

    private EventBus(String _strIdentifier)
    {
        // ANY lets register, unregister and post run on any thread without an enforcer error; post
        // below decides the delivery thread.
        super(ThreadEnforcer.ANY, _strIdentifier);
    }

    /** Bus fuer die allgemeinen Events der App */
    public static synchronized EventBus getInstance()
    {
        if (m_instance == null)
            m_instance = new EventBus("default");
        return m_instance;
    }

    /** Bus fuer die Benachrichtigungen (Notifications, Toasts) */
    public static synchronized EventBus getNotificationInstance()
    {
        if (m_notificationInstance == null)
            m_notificationInstance = new EventBus("notification");
        return m_notificationInstance;
    }

    /** Ein schon registriertes Objekt (z.B. ChaynsWebView in init und onResume) bleibt einfach registriert */
    @Override
    public void register(Object _object)
    {
        try
        {
            // Only IllegalArgumentException is swallowed; any other exception still reaches the
            // caller.
            super.register(_object);
        }
        catch (IllegalArgumentException e)
        {
            // schon registriert
        }
    }

    /** Abmelden eines nicht (mehr) registrierten Objekts wird ignoriert */
    @Override
    public void unregister(Object _object)
    {
        try
        {
            super.unregister(_object);
        }
        catch (IllegalArgumentException e)
        {
            // nicht registriert
        }
    }

    @Override
    public void post(final Object _event)
    {
        // On the main thread, subscribers run before post returns.
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            super.post(_event);
        }
        else
        {
            // From another thread, post returns at once and subscribers run later on the main
            // thread, in the order the posts were queued.
            m_mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The qualified super call is required because inside the anonymous Runnable a
                    // plain super refers to Object.
                    EventBus.super.post(_event);
                }
            });
        }
    }
}
