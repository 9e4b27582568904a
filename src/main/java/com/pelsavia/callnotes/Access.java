package com.pelsavia.callnotes;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

/** Listed in the system's accessibility settings (res/xml/access.xml); it reads nothing. */
public class Access extends AccessibilityService {
    @Override public void onAccessibilityEvent(AccessibilityEvent event) {}
    @Override public void onInterrupt() {}
}
