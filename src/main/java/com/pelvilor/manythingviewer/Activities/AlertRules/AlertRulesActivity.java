/*
 * Opens one of two alert-rule screens under a shared header, chosen by the "RootScreen" intent
 * extra. A value of 0 shows a rule list filled from the "RuleList" parcelable extra, and 1 shows a
 * trigger screen. Both screens get HomeActivity.currentDevice as their defaults.
 */
package com.pelvilor.manythingviewer.Activities.AlertRules;

import android.content.Intent;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.pelvilor.manythingviewer.Activities.ActivityCoverFlowStream;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.R;

import db.HeaderBar;

import eb.AppUtils;

import java.util.ArrayList;

import k9.HomeActivity;

import l9.AlertRulesHost;


import m9.RuleListFragment;

import n9.AlertTriggerFragment;

public class AlertRulesActivity extends HomeActivity implements AlertRulesHost {
  /**
   * Copied from the "RootScreen" extra in onCreate. Because the fallback is 0, an intent without
   * the extra opens the rule list.
   */
  public int rootScreen = 0;
  public HeaderBar headerBar;

  @Override
  public final void returnToCoverFlow() {
    Intent intent;
    // The cover-flow screen is started and this activity is then finished, so pressing back there
    // does not return here.
    intent = new Intent(this, ActivityCoverFlowStream.class);
    this.startActivity(intent);
          finish();
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_alert_rules);

        rootScreen = getIntent().getIntExtra("RootScreen", 0);
    RelativeLayout headerLayout = findViewById(R.id.header);
    headerBar = new HeaderBar(headerLayout, this);
    headerBar.setMode(0);
    // This generic title is set before the branches. Any RootScreen value other than 0 or 1 keeps
    // it and shows only the header; each branch replaces it.
    headerBar.titleView.setText(
        AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.alert_rules));

        if(rootScreen == 0) {
          headerBar.titleView.setText(
              AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.alert_rules));
            RuleListFragment f = new RuleListFragment();
          // The "RuleList" extra is required when RootScreen is 0, because addAll throws on a null
          // collection.
          ArrayList r = getIntent().getParcelableArrayListExtra("RuleList");
          ArrayList ruleList = f.ruleList;
          // The fragment's own list is cleared and refilled in place rather than replaced, so
          // afterwards it holds exactly the rules from the extra.
          ruleList.clear();
          ruleList.addAll(r);
          f.ruleDefaults = HomeActivity.currentDevice;
          showFragment(f);
        } else if (rootScreen == 1) {
          headerBar.titleView.setText(
              AppUtils.getLocalizedString(PelvilorApplication.getContext(), R.string.alert_trigger));
            AlertTriggerFragment f = new AlertTriggerFragment();
            f.ruleDefaults = HomeActivity.currentDevice;
            showFragment(f);
        }
  }
}
