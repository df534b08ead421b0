/*
 * Settings screen with four cards. The change-password card opens its own screen, and the other
 * three open StaticPageActivity with a title and a page type key. setupViews shows the
 * change-password card only for users whose stored loginType is not 0, and sends clicks on all
 * four cards to onClick.
 */
package com.bravolor.ui.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.bravolor.ui.activities.StaticPageActivity
import com.bravolor.ui.activities.auth.ChangePasswordActivity
import com.bravolor.ui.base.BaseFragment
import com.bravolor.user.R
import com.network.model.UserMasterResponseData

import kotlinx.android.synthetic.main.fragment_settings.*

class SettingsFragment : BaseFragment(), View.OnClickListener
{
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
	                 savedInstanceState: Bundle?): View?
	{
		return inflater.inflate(R.layout.fragment_settings, container, false)
	}

	override fun onDestroyView()
	{
		super.onDestroyView()
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?)
	{
		super.onViewCreated(view, savedInstanceState)
		setupViews()
	}

	override fun onClick(view: View?)
	{
		val title: String
		val type: String

		// Every branch that reaches openStaticPage assigns both title and type. The
		// change-password branch and unknown ids return first, which lets the vals be left
		// unassigned at declaration.
		when(view!!.id)
		{
			R.id.cvChangePassword ->
			{
				val intent = Intent(context, ChangePasswordActivity::class.java)
				startActivity(intent)
				return
			}

			R.id.cvPrivacyPolicy ->
			{
				title = getString(R.string.lbl_privacy_policy)
				type  = "privacy-policy"
			}

			R.id.cvTermsAndConditions ->
			{
				title = getString(R.string.lbl_terms_and_condition)
				type  = "terms-and-conditions"
			}

			R.id.cvAboutUs ->
			{
				title = getString(R.string.lbl_about_us)
				type  = "about-us"
			}

			else -> return
		}

		openStaticPage(title, type)
	}

	private fun setupViews()
	{
		// check which type of user logged in then show and hide change password option
		var userInfo = getPreferenceObject("user_info", UserMasterResponseData::class.java)

		// The card stays visible when user_info is missing or loginType is null. Only a loginType
		// of exactly 0 hides it.
		if(userInfo != null && userInfo.loginType != null && userInfo.loginType == 0)
			cvChangePassword.visibility = View.GONE
		else
			cvChangePassword.visibility = View.VISIBLE

		cvChangePassword.setOnClickListener(this)
		cvPrivacyPolicy.setOnClickListener(this)
		cvTermsAndConditions.setOnClickListener(this)
		cvAboutUs.setOnClickListener(this)
	}

	// Passes the readable title under "title" and the page key, for example "about-us", under
	// "page_type".
	private fun openStaticPage(title: String, pageType: String)
	{
		val intent = Intent(context, StaticPageActivity::class.java)
		intent.putExtra("title", title)
		intent.putExtra("page_type", pageType)
		startActivity(intent)
	}
}
