package com.sollario.testing;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own shadows of TabActivity, ActivityGroup, TabHost and TabSpec start nothing; these
 * let the framework's real code run, as on a device (registered in robolectric.properties).
 */
public final class RealTabShadows {
  private RealTabShadows() {}

  /** getParent() answers the real parent that Activity.attach() set for a tab's activity. */
  @Implements(Activity.class)
  public static class ParentAwareActivity extends ShadowActivity {
    @RealObject private Activity realActivity;

    @Implementation
    @Override
    protected Activity getParent() {
      Activity parent = super.getParent();
      return parent != null ? parent : ReflectionHelpers.<Activity>getField(realActivity, "mParent");
    }
  }

  @Implements(TabActivity.class)
  public static class RealTabActivity extends ParentAwareActivity {}

  @Implements(ActivityGroup.class)
  public static class RealActivityGroup extends ParentAwareActivity {}

  @Implements(TabHost.class)
  public static class RealTabHost extends ShadowViewGroup {}

  @Implements(TabHost.TabSpec.class)
  public static class RealTabSpec {}

  /** The SDK-sandbox check NPEs on Robolectric's null system context; no intent here is one. */
  @Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
  public static class NoSdkSandbox {
    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
      return false;
    }
  }
}
