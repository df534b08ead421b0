/*
 * Runs the fused location flow for any fragment that extends it. onCreate builds the provider
 * client, the settings client, the callback and a high-accuracy request, and each onResume calls
 * startLocationUpdatesIfAllowed. That method either asks for fine location permission or checks
 * the device's location settings. A passing check starts updates on the callback, while a
 * resolvable failure opens the system dialog, whose answer comes back through onActivityResult.
 * Fixes are stored in lastLocation and forwarded to listener. requestingLocationUpdates gates
 * every restart and is cleared on refusal or on settings that cannot be fixed, and onDestroy
 * removes updates only if they were requested.
 */
package com.bravolor.ui.base

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityCompat
import android.util.Log
import android.view.View
import android.widget.Toast

import com.bravolor.location.LocationCallback as LocationListener
import com.bravolor.user.R
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener

open class LocationFragment : BaseFragment() {
    private val tag = LocationFragment::class.java.simpleName
    private var settingsClient: SettingsClient? = null
    private lateinit var mFusedLocationClient: FusedLocationProviderClient
    private lateinit var mLocationRequest: LocationRequest

    /**
     * Matched in onRequestPermissionsResult, so only answers to this fragment's own permission
     * request are handled.
     */
    private val requestPermissionCode = 34
    private var lastLocation: Location? = null

    /**
     * Updates are asked for every 2000 ms, and the fastest interval is derived as half of that,
     * 1000 ms, the quickest rate at which fixes reach the callback.
     */
    private val updateIntervalMs: Long = 2000
    private val fastestIntervalMs = updateIntervalMs / 2

    private var locationSettingsRequest: LocationSettingsRequest? = null

    /**
     * Read before each settings check and after a permission grant. It starts true and is set
     * false when settings cannot be fixed, when the user cancels the settings dialog, or once
     * removal completes. While it is false and permission is held, onResume no longer restarts
     * updates.
     */
    var requestingLocationUpdates = true
    // True once updates have been requested, so onDestroy removes them whatever the flag says later.
    private var updatesRequested = false
    /**
     * Receives each fix through onLocationChanged, and onNoLocation after a passing settings
     * check; when null, fixes are only kept in lastLocation.
     */
    var listener: LocationListener? = null

    /**
     * Created once in onCreate and passed both to requestLocationUpdates and
     * removeLocationUpdates, so removal matches the registration. Subclasses can read it but not
     * replace it.
     */
    var locationCallback: LocationCallback? = null
        private set

    private fun createLocationCallback() {
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult?) {
                // Only the most recent fix of the batch is kept and forwarded.
                lastLocation = result!!.lastLocation
                Log.e(tag, lastLocation.toString())
                listener?.onLocationChanged(lastLocation)
            }
        }
    }

    private fun showSnackbar(
            mainTextStringId: Int, actionStringId: Int,
            listener: View.OnClickListener
    ) {
        // Anchored to the activity's content view and shown with an indefinite length, so it stays
        // until it is dismissed or its action is tapped.
        Snackbar.make(
                activity!!.findViewById(android.R.id.content),
                getString(mainTextStringId), Snackbar.LENGTH_INDEFINITE
        )
                .setAction(getString(actionStringId), listener).show()
    }

    private fun createLocationRequest() {
        // Must run before buildLocationSettingsRequest, which reads mLocationRequest; onCreate
        // keeps that order.
        mLocationRequest = LocationRequest()
        mLocationRequest.setInterval(updateIntervalMs)
        mLocationRequest.setFastestInterval(fastestIntervalMs)
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
    }


    private fun buildLocationSettingsRequest() {
        val builder = LocationSettingsRequest.Builder()
        builder.addLocationRequest(mLocationRequest)
        locationSettingsRequest = builder.build()
    }

    @SuppressLint("MissingPermission")
    private fun checkLocationSettings() {
        // Asks Play services whether the current device settings can serve mLocationRequest. Both
        // listeners are bound to the activity, so they are dropped if it stops before the task
        // finishes.
        val task = settingsClient!!.checkLocationSettings(locationSettingsRequest)
        task.addOnSuccessListener(context!! as Activity, OnSuccessListener<LocationSettingsResponse> {
            Log.i(tag, "All location settings are satisfied.")
            // Looper.myLooper() is the main looper here, because activity-bound task listeners run
            // on the main thread, so location callbacks arrive on it too.
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, locationCallback, Looper.myLooper())
            updatesRequested = true
            listener?.onNoLocation()
        })
                .addOnFailureListener(context!! as Activity, OnFailureListener { e ->


                    val statusCode = (e as ApiException).statusCode
                    // The failure is cast to ApiException to read its status. Only two codes are
                    // acted on; any other status leaves updates unstarted and the flag unchanged.
                    when (statusCode) {
                        CommonStatusCodes.RESOLUTION_REQUIRED -> {
                            Log.i(
                                tag, "Location settings are not satisfied. Attempting to upgrade " + "location settings "
                            )
                            try {
                                // Show the dialog by calling startResolutionForResult(), and check the
                                // result in onActivityResult().
                                val rae = e as ResolvableApiException
                                // Request code 201 is the value onActivityResult checks to route
                                // the user's choice back here.
                                rae.startResolutionForResult(
                                        context!! as Activity, 201
                                )
                            } catch (sie: IntentSender.SendIntentException) {
                                Log.i(tag, "PendingIntent unable to execute request.")
                            }

                        }
                        LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                            val errorMessage =
                                    "Location settings are inadequate, and cannot be " + "fixed here. Fix in Settings."
                            Log.e(tag, errorMessage)

                            Toast.makeText(context!!, errorMessage, Toast.LENGTH_LONG).show()
                            // Clearing the flag stops later onResume calls from checking settings
                            // again and repeating this toast.
                            requestingLocationUpdates = false
                        }
                    }


                })

    }

    /**
     * Called only from onDestroy. Removal is asynchronous, and the flag is cleared when the
     * removal task completes within the activity's scope.
     */
    private fun stopLocationUpdates() {
        // Nothing to remove if updates were never requested.
        if (!updatesRequested) {
            Log.d(tag, "stopLocationUpdates: updates never requested, no-op.")
            return
        }
        // It is a good practice to remove location requests when the activity is in a paused or
        // stopped state. Doing so helps battery performance and is especially
        // recommended in applications that request frequent location updates.
        mFusedLocationClient.removeLocationUpdates(locationCallback).addOnCompleteListener(context!! as Activity,
                OnCompleteListener<Void> {
                    requestingLocationUpdates = false
                })
    }


    /**
     * Checks ACCESS_FINE_LOCATION only, so a grant of coarse location alone counts as no
     * permission.
     */
    private fun hasLocationPermission(): Boolean {
        return ActivityCompat.checkSelfPermission(
                context!!,
                Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestLocationPermission() {
        // True after an earlier denial that did not block further asks. In that case the request
        // waits for the snackbar's OK tap instead of being made at once.
        val shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                context!! as Activity,
                Manifest.permission.ACCESS_FINE_LOCATION
        )

        if (shouldProvideRationale) {
            Log.i(tag, "Displaying permission rationale to provide additional context.")
            showSnackbar(R.string.msg_dialog_no_location_permission, R.string.default_btn_ok,
                    View.OnClickListener {
                        ActivityCompat.requestPermissions(
                                context!! as Activity,
                                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                                requestPermissionCode
                        )
                    })
        } else {
            Log.i(tag, "Requesting permission")
            ActivityCompat.requestPermissions(
                    context!! as Activity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    requestPermissionCode
            )
        }
    }

    /**
     * Called from onResume and after the settings dialog is accepted. With permission and the flag
     * set, it checks settings. Without permission, it asks for it whatever the flag says. With
     * permission but the flag false, it does nothing.
     */
    fun startLocationUpdatesIfAllowed() {

        if (requestingLocationUpdates && hasLocationPermission()) {
            checkLocationSettings()
        } else if (!hasLocationPermission()) {
            requestLocationPermission()
        }
    }

    /**
     * Only request code 201 is handled. OK reruns the full permission and settings check, and
     * cancel clears the flag so the dialog is not offered again on resume.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 201) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    Log.i(tag, "User agreed to make required location settings changes.")
                    startLocationUpdatesIfAllowed()
                }
                Activity.RESULT_CANCELED -> {
                    Log.i(tag, "User chose not to make required location settings changes.")
                    requestingLocationUpdates = false
                }
            }
        }
    }

    /**
     * The clients and callback must exist before onResume first calls
     * startLocationUpdatesIfAllowed, and the request must be built before the settings request
     * that wraps it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context!!)
        settingsClient = LocationServices.getSettingsClient(context!!)
        createLocationCallback()
        createLocationRequest()
        buildLocationSettingsRequest()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Because removal is tied to onDestroy, updates keep arriving while the fragment is paused
        // or stopped.
        stopLocationUpdates()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        startLocationUpdatesIfAllowed()
    }


    /**
     * Only answers carrying requestPermissionCode are handled. A grant goes straight to
     * checkLocationSettings if the flag is still set. A denial shows a snackbar whose action opens
     * the app details screen for the fixed package name.
     */
    override fun onRequestPermissionsResult(
            requestCode: Int, permissions: Array<String>,
            grantResults: IntArray
    ) {
        Log.i(tag, "onRequestPermissionResult")
        if (requestCode == requestPermissionCode) {
            if (grantResults.isEmpty()) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                Log.i(tag, "User interaction was cancelled.")
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (requestingLocationUpdates) {
                    Log.i(
                            tag,
                            "Permission granted, updates requested, starting location updates"
                    )
                    checkLocationSettings()
                }
            } else {
                showSnackbar(R.string.msg_dialog_no_location_permission, R.string.settings,
                        View.OnClickListener {
                            // Build intent that displays the App settings screen.
                            val intent = Intent()
                            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            val uri = Uri.fromParts(
                                    "package",
                                    "com.bravolor.user", null
                            )
                            intent.data = uri
                            // NEW_TASK makes the settings screen open in its own task.
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            startActivity(intent)
                        })
            }
        }
    }
}
