// Stand-in for the ad service library (com.sc.lib_ad): loads no ads.
package com.sc.lib_ad

import android.app.Activity
import android.view.ViewGroup

/** Shows no ad: leaves [container] empty. */
@JvmName("loadInto")
fun Activity.loadInformationFlowAd(container: ViewGroup) = container.removeAllViews()

fun loadInformationFlowAd(activity: Activity, container: ViewGroup) = activity.loadInformationFlowAd(container)

@JvmName("destroyOwn")
fun Activity.destroyInformationFlowAd() {}

fun destroyInformationFlowAd(activity: Activity) {}
