// Stand-in for support-v4's NotificationCompat (replaces the served 19.1.0 class, which lacks setColor, extend and WearableExtender): hands on to android.app.Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public class NotificationCompat
{
    /** Something that adds its options to a Builder (e.g. the WearableExtender). */
    public interface Extender
    {
        Builder extend(Builder _builder);
    }

    public static class Builder
    {
        private final Notification.Builder m_builder;

        public Builder(Context _context)
        {
            m_builder = new Notification.Builder(_context);
        }

        public Builder setSmallIcon(int _iIcon) { m_builder.setSmallIcon(_iIcon); return this; }
        public Builder setLargeIcon(Bitmap _icon) { m_builder.setLargeIcon(_icon); return this; }
        public Builder setColor(int _iArgb) { m_builder.setColor(_iArgb); return this; }
        public Builder setTicker(CharSequence _text) { m_builder.setTicker(_text); return this; }
        public Builder setContentTitle(CharSequence _title) { m_builder.setContentTitle(_title); return this; }
        public Builder setContentText(CharSequence _text) { m_builder.setContentText(_text); return this; }
        public Builder setWhen(long _lWhen) { m_builder.setWhen(_lWhen); return this; }
        public Builder setDefaults(int _iDefaults) { m_builder.setDefaults(_iDefaults); return this; }
        public Builder setLights(int _iArgb, int _iOnMs, int _iOffMs) { m_builder.setLights(_iArgb, _iOnMs, _iOffMs); return this; }
        public Builder setVibrate(long[] _pattern) { m_builder.setVibrate(_pattern); return this; }
        public Builder setSound(Uri _sound) { m_builder.setSound(_sound); return this; }
        public Builder setAutoCancel(boolean _autoCancel) { m_builder.setAutoCancel(_autoCancel); return this; }
        public Builder setContentIntent(PendingIntent _intent) { m_builder.setContentIntent(_intent); return this; }
        public Builder setDeleteIntent(PendingIntent _intent) { m_builder.setDeleteIntent(_intent); return this; }

        public Builder addAction(int _iIcon, CharSequence _title, PendingIntent _intent)
        {
            m_builder.addAction(_iIcon, _title, _intent);
            return this;
        }

        public Builder setStyle(Style _style)
        {
            // The support library's setStyle accepts null and links the style back to this builder
            // through setBuilder. This stub throws NullPointerException on a null style and leaves
            // the style's builder unset, so Style.build() gives null unless setBuilder was called.
            m_builder.setStyle(_style.m_style);
            return this;
        }

        public Builder extend(Extender _extender)
        {
            return _extender.extend(this);
        }

        public Notification build()
        {
            return m_builder.build();
        }
    }

    public abstract static class Style
    {
        final Notification.Style m_style;
        Builder m_builder;

        Style(Notification.Style _style)
        {
            m_style = _style;
        }

        /** Attaches this style to the builder (it is applied when the notification is built). */
        public void setBuilder(Builder _builder)
        {
            m_builder = _builder;
            if (_builder != null)
                _builder.setStyle(this);
        }

        /** Builds the notification of the attached builder with this style; null without a builder. */
        public Notification build()
        {
            return m_builder != null ? m_builder.build() : null;
        }
    }

    public static class BigTextStyle extends Style
    {
        public BigTextStyle()
        {
            super(new Notification.BigTextStyle());
        }

        public BigTextStyle(Builder _builder)
        {
            this();
            setBuilder(_builder);
        }

        public BigTextStyle setBigContentTitle(CharSequence _title)
        {
            ((Notification.BigTextStyle) m_style).setBigContentTitle(_title);
            return this;
        }

        public BigTextStyle setSummaryText(CharSequence _text)
        {
            ((Notification.BigTextStyle) m_style).setSummaryText(_text);
            return this;
        }

        public BigTextStyle bigText(CharSequence _text)
        {
            ((Notification.BigTextStyle) m_style).bigText(_text);
            return this;
        }
    }

    /** Options for Android Wear, kept by the framework's Notification.WearableExtender. */
    public static class WearableExtender implements Extender
    {
        private final Notification.WearableExtender m_extender = new Notification.WearableExtender();

        public WearableExtender setHintHideIcon(boolean _hide) { m_extender.setHintHideIcon(_hide); return this; }
        public WearableExtender setHintShowBackgroundOnly(boolean _only) { m_extender.setHintShowBackgroundOnly(_only); return this; }
        public WearableExtender setBackground(Bitmap _background) { m_extender.setBackground(_background); return this; }
        public WearableExtender addPage(Notification _page) { m_extender.addPage(_page); return this; }

        @Override
        public Builder extend(Builder _builder)
        {
            _builder.m_builder.extend(m_extender);
            return _builder;
        }
    }
}
