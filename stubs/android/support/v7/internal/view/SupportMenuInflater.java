// Stand-in for appcompat-v7's SupportMenuInflater and its menu wrappers (not served on Maven Central): menus of an
// ActionBarActivity hold SupportMenuItems, and app:actionProviderClass sets a support ActionProvider on the item.
package android.support.v7.internal.view;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.support.v4.internal.view.SupportMenu;
import android.support.v4.internal.view.SupportMenuItem;
import android.support.v4.view.ActionProvider;
import android.support.v4.view.MenuItemCompat;
import android.view.InflateException;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * inflate() reads the menu like the framework inflater, then gives each item with app:actionProviderClass a new
 * instance of that class. wrap() makes a framework menu hand out SupportMenuItems (as appcompat does on API 14+):
 * they pass every call to the framework item and keep the support ActionProvider, whose action view becomes the item's.
 */
public class SupportMenuInflater extends MenuInflater
{
    private static final String NS_ANDROID = "http://schemas.android.com/apk/res/android";
    private static final Map<MenuItem, ActionProvider> s_providers = new WeakHashMap<MenuItem, ActionProvider>();

    private final Context m_context;

    public SupportMenuInflater(Context _context)
    {
        super(_context);
        m_context = _context;
    }

    @Override
    public void inflate(int _iMenuRes, Menu _menu)
    {
        super.inflate(_iMenuRes, _menu);
        XmlResourceParser parser = m_context.getResources().getXml(_iMenuRes);
        try
        {
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next())
            {
                if (type != XmlPullParser.START_TAG || !"item".equals(parser.getName()))
                    continue;
                for (int i = 0; i < parser.getAttributeCount(); i++)
                {
                    if (!"actionProviderClass".equals(parser.getAttributeName(i)) || NS_ANDROID.equals(parser.getAttributeNamespace(i)))
                        continue;
                    MenuItem item = _menu.findItem(parser.getAttributeResourceValue(NS_ANDROID, "id", 0));
                    if (item != null)
                    {
                        Object provider = Class.forName(parser.getAttributeValue(i)).getConstructor(Context.class).newInstance(m_context);
                        MenuItemCompat.setActionProvider(item, (ActionProvider) provider);
                    }
                }
            }
        }
        catch (Exception e)
        {
            throw new InflateException("Error inflating menu action providers", e);
        }
        finally
        {
            parser.close();
        }
    }

    /** _menu whose items (add, findItem, getItem) are SupportMenuItems */
    public static Menu wrap(final Menu _menu)
    {
        if (_menu == null || _menu instanceof SupportMenu)
            return _menu;
        return (Menu) Proxy.newProxyInstance(SupportMenu.class.getClassLoader(), new Class<?>[] { SupportMenu.class }, new InvocationHandler()
        {
            @Override
            public Object invoke(Object _proxy, Method _method, Object[] _args) throws Throwable
            {
                Object result = call(_proxy, _menu, _method, _args);
                return result instanceof MenuItem ? wrapItem((MenuItem) result) : result;
            }
        });
    }

    private static MenuItem wrapItem(final MenuItem _item)
    {
        return (MenuItem) Proxy.newProxyInstance(SupportMenuItem.class.getClassLoader(), new Class<?>[] { SupportMenuItem.class }, new InvocationHandler()
        {
            @Override
            public Object invoke(Object _proxy, Method _method, Object[] _args) throws Throwable
            {
                if (_method.getName().equals("setSupportActionProvider"))
                {
                    ActionProvider provider = (ActionProvider) _args[0];
                    synchronized (s_providers)
                    {
                        s_providers.put(_item, provider);
                    }
                    // Only the provider's action view reaches the framework item, whereas the
                    // library wraps the provider as a framework ActionProvider, so calls such as
                    // onPerformDefaultAction reach it.
                    _item.setActionView(provider != null ? provider.onCreateActionView() : null);
                    return _proxy;
                }
                if (_method.getName().equals("getSupportActionProvider"))
                {
                    synchronized (s_providers)
                    {
                        return s_providers.get(_item);
                    }
                }
                // The expand listener is dropped here, while the library's item wrapper registers
                // it and calls it when the action view expands or collapses.
                if (_method.getName().equals("setSupportOnActionExpandListener"))
                    return _proxy;
                Object result = call(_proxy, _item, _method, _args);
                return result == _item ? _proxy : result;
            }
        });
    }

    private static Object call(Object _proxy, Object _target, Method _method, Object[] _args) throws Throwable
    {
        if (_method.getName().equals("equals") && _args != null && _args.length == 1)
            return _args[0] == _proxy || _target.equals(_args[0]);
        try
        {
            // SupportMenuItem repeats some MenuItem methods: call the framework one of the same signature
            Method method = _method.getDeclaringClass().isInstance(_target) ? _method
                    : _target.getClass().getMethod(_method.getName(), _method.getParameterTypes());
            return method.invoke(_target, _args);
        }
        catch (InvocationTargetException e)
        {
            throw e.getCause();
        }
    }
}
