/*
 * Shows the signed-in user's vehicles in a list and lets the user add, view, edit or delete them.
 * The list is loaded once from the vehicle API when the view is created. Tapping a row stores its
 * index in selectedPosition, then opens another screen or a delete dialog. Changes to the list
 * arrive as VehicleListEvent messages on the EventBus, and onEvent applies them at that stored
 * index before refreshing the adapter. deleteVehicle posts its own DELETE event once the server
 * confirms the deletion, so removals also go through onEvent.
 */
package com.bravolor.ui.fragments

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.bravolor.data.callback.ItemActionListener
import com.bravolor.events.EventType
import com.bravolor.events.VehicleListEvent
import com.bravolor.ui.activities.vehicle.AddVehiclesActivity
import com.bravolor.ui.activities.vehicle.VehicleDetailsActivity
import com.bravolor.ui.adapter.VehicleAdapter
import com.bravolor.ui.base.BaseFragment
import com.bravolor.user.R
import com.bravolor.util.ApiConfig
import com.bravolor.util.AppUtils
import com.network.ApiClient
import com.network.api.VehicleApi
import com.network.model.AppSettingResponseData
import com.network.model.ContactResponse
import com.network.model.VehicleListResponse
import com.network.model.VehicleResponseData

import kotlinx.android.synthetic.main.fragment_my_vehicle.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MyVehicleFragment : BaseFragment(), ItemActionListener<VehicleResponseData>
{
	/**
	 * Index of the row last tapped, with -1 meaning none. onEvent uses it to pick which entry an
	 * UPDATE replaces or a DELETE removes, then resets it to -1.
	 */
	private var selectedPosition: Int = -1
	/**
	 * Created in setupViews and given to the adapter as the same instance, so changing this list
	 * and calling notifyDataSetChanged redraws the rows. Reading it before onViewCreated throws.
	 */
	lateinit var vehicles: ArrayList<VehicleResponseData>
	lateinit var adapter: VehicleAdapter
	/**
	 * Set only when prefs holds "app_settings". The add button's handler checks isInitialized
	 * before it reads the vehicle limit.
	 */
	lateinit var appSettings: AppSettingResponseData

	override fun onItemClick(view: View, position: Int)
	{
		when(view.id)
		{
			R.id.textDeleteVehicle ->
			{
				// Remembered so that the DELETE event posted after the server confirms removes
				// this row.
				selectedPosition = position
				showDeleteConfirmDialog(position)
			}

			R.id.textEditVehicle ->
			{
				// Uses request code 2, the same code onItemSelected uses for an existing vehicle.
				// Adding a new vehicle uses code 1.
				selectedPosition = position
				val intent = Intent(context, AddVehiclesActivity::class.java)
					.putExtra("from_screen", "my_vehicle")
				intent.putExtra("vehicle_data", vehicles[position])
				startActivityForResult(intent, 2)
			}
		}
	}

	override fun onItemSelected(position: Int)
	{
		selectedPosition = position
		val intent = Intent(context, VehicleDetailsActivity::class.java)
			.putExtra("from_screen", "my_vehicle")
		intent.putExtra("vehicle_data", vehicles[position])
		startActivityForResult(intent, 2)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
	                          savedInstanceState: Bundle?): View?
	{
		// Registration here and unregistration in onDestroyView limit event delivery to the time
		// when the views that onEvent updates exist.
		EventBus.getDefault().register(this)
		return inflater.inflate(R.layout.fragment_my_vehicle, container, false)
	}

	override fun onDestroyView()
	{
		EventBus.getDefault().unregister(this)
		super.onDestroyView()
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?)
	{
		super.onViewCreated(view, savedInstanceState)

		// If the key is missing, appSettings stays uninitialised and adding vehicles has no limit.
		if(prefs.contains("app_settings"))
		appSettings = getPreferenceObject("app_settings", AppSettingResponseData::class.java)

		setupViews()
		// setupViews must run first because it creates vehicles and adapter, which the load
		// callback fills.
		loadVehicles()
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onEvent(event: VehicleListEvent)
	{
		if(event.data != null)
		{
			// ADD appends to the end and ignores selectedPosition.
			if(event.type == EventType.ADD)
				vehicles.add(event.data) // vehicle added
			else if(vehicles != null && (event.type == EventType.DELETE
						|| event.type == EventType.UPDATE))
			{ // vehicle updated or deleted
				// UPDATE and DELETE act on the remembered index, not on the id in event.data. For
				// example, with selectedPosition 2, a DELETE removes vehicles[2], then the index
				// goes back to -1, so a repeated event changes nothing.
				if(selectedPosition != -1)
				{
					if(event.type == EventType.UPDATE)
						vehicles[selectedPosition] = event.data
					else if(event.type == EventType.DELETE)
						vehicles.removeAt(selectedPosition)

					selectedPosition = -1
				}

				adapter.notifyDataSetChanged()
			}

			if(adapter != null)
				adapter.notifyDataSetChanged()
		}
	}

	private fun setupViews()
	{
		vehicles = ArrayList()
		rvSelectVehicle.layoutManager = LinearLayoutManager(context)
		adapter = VehicleAdapter(this, vehicles)
		adapter.mode = "my_vehicle"
		rvSelectVehicle.adapter = adapter
		fabAdd.setOnClickListener {
			// The add screen opens below userMaxVehicles, or when the settings never came (the
			// server still holds the limit). For example, with a limit of 3 and 3 vehicles, the
			// toast shows 3 instead.
			if(!::appSettings.isInitialized || vehicles.size < appSettings.userMaxVehicles!!) // no known limit, or not reached yet
			{
				val intent = Intent(context, AddVehiclesActivity::class.java)
					.putExtra("from_screen", "my_vehicle")
				startActivityForResult(intent, 1)
			}
			else
				showToast(String.format(getString(R.string.msg_add_vehicle_limit),
					appSettings.userMaxVehicles!!))
		}
	}

	private fun loadVehicles()
	{
		// When offline, returns before any request or progress dialog, which leaves the list
		// empty.
		if(!AppUtils.isInternetConnected(context!!, true))
			return

		showProgress(context, "")

		// The request carries the ApiConfig values and the stored auth_key, with "" used when the
		// key is missing.
		ApiClient().createService(VehicleApi::class.java)
			.getVehicles(ApiConfig.nonce, ApiConfig.timestamp,
				ApiConfig.token,
				prefs.getString("auth_key", "") as String, null)
			.enqueue(object : Callback<VehicleListResponse>
			{
				override fun onFailure(call: Call<VehicleListResponse>?, t: Throwable?)
				{
					Log.e("Error", "onFailure"+t?.message)
					dismissProgressDialog()
					if(activity == null || (context as Activity).isFinishing)
						return

					showToast("Something went wrong!!!")
				}

				override fun onResponse(call: Call<VehicleListResponse>?, response: Response<VehicleListResponse>?)
				{
					// Returns before touching views if the fragment has no view (it has left its
					// activity, or its view was destroyed) or the activity is finishing.
					if(view == null || (context as Activity).isFinishing)
						return

					dismissProgressDialog()

					if(response!!.isSuccessful)
					{
						val serverResponse = response.body()

						if(serverResponse != null && serverResponse.responseCode == 200)
						{
							// addAll appends rather than replaces. This is correct only because
							// setupViews has just created a fresh, empty list.
							vehicles.addAll(serverResponse.responseData)
							adapter.notifyDataSetChanged()

							// The add button is made visible only after a successful load.
							fabAdd.visibility = View.VISIBLE
						}
						else
							handleError(serverResponse?.responseCode,
								serverResponse?.responseMessage)
					}
					else
						handleError(null, null)
				}
			})
	}

	private fun showDeleteConfirmDialog(position: Int)
	{
		// The OK button deletes the vehicle read from vehicles[position] at the moment the button
		// is pressed.
		AlertDialog.Builder(context!!)
			.setTitle(R.string.title_delete)
			.setMessage(R.string.msg_delete)
			.setPositiveButton(android.R.string.ok,
				DialogInterface.OnClickListener { di, _ -> deleteVehicle(vehicles[position]) })
			.setNegativeButton(android.R.string.cancel,
				DialogInterface.OnClickListener { di, _ -> di.dismiss() })
			.create().show()
	}

	private fun deleteVehicle(vehicle: VehicleResponseData)
	{
		if(!AppUtils.isInternetConnected(context!!, true))
			return

		showProgress(context, "")

		ApiClient().createService(VehicleApi::class.java)
			.deleteVehicle(ApiConfig.nonce, ApiConfig.timestamp,
				ApiConfig.token,
				prefs.getString("auth_key", "") as String, vehicle.vehicleId!!)
			.enqueue(object : Callback<ContactResponse>
			{
				override fun onFailure(call: Call<ContactResponse>?, t: Throwable?)
				{
					Log.e("Error", "onFailure"+t?.message)
					dismissProgressDialog()

					if(activity == null || (context as Activity).isFinishing)
						return

					showToast("Something went wrong!!!")
				}

				override fun onResponse(call: Call<ContactResponse>?, response: Response<ContactResponse>?)
				{
					// The local list is not changed here. The DELETE event posted below reaches
					// onEvent, which removes the row at selectedPosition.
					if(activity == null || (context as Activity).isFinishing)
						return

					dismissProgressDialog()

					if(response!!.isSuccessful)
					{
						val serverResponse = response.body()

						// A null body fails this check and goes to handleError with null values. A
						// failed HTTP status passes null for both arguments.
						if(serverResponse?.responseCode == 200)
						{
							EventBus.getDefault().post(VehicleListEvent(EventType.DELETE, vehicle))

							showToast(serverResponse.responseMessage)
						}
						else
							handleError(serverResponse?.responseCode,
								serverResponse?.responseMessage)
					}
					else
						handleError(null, null)
				}
			})
	}
}
