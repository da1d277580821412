/*
 * Shows one vehicle for editing, or a new vehicle built from a template, and saves or deletes it
 * through the repository. The launching intent carries either a template or a vehicle id. onCreate
 * registers the result observers and seek bar listeners, then fills the screen from one of three
 * sources: a vehicle kept in the view model, a vehicle built from the template, or a fetch by id.
 * The view model's vehicle is the one object everything shares: the seek bars, the color dialog
 * and attemptSave write into it, and the save and delete requests read from it. A successful save
 * or delete sets RESULT_OK and closes the screen.
 */
package com.syvarex.android.polyfazer.vehicle

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.SeekBar
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.core.BaseActivity
import com.syvarex.android.polyfazer.model.vehicle.Vehicle
import com.syvarex.android.polyfazer.model.vehicle.VehicleTemplate
import com.syvarex.android.polyfazer.net.core.ErrorResponse
import com.syvarex.android.polyfazer.net.livedata.BaseObserverAdapter
import com.syvarex.android.polyfazer.net.livedata.LiveDataRequest
import com.syvarex.android.polyfazer.net.livedata.LiveDataRequestViewModel
import com.syvarex.android.polyfazer.utils.DisplayUtils
import com.syvarex.android.polyfazer.utils.GlideUtils
import com.syvarex.android.polyfazer.widget.SeekBarChangeListenerAdapter
import com.syvarex.android.polyfazer.utils.SettingsManager
import com.syvarex.android.polyfazer.utils.ToastHandler
import com.syvarex.android.polyfazer.utils.form.EditTextConstraint
import com.syvarex.android.polyfazer.utils.form.Validator
import com.skydoves.colorpickerview.ColorPickerDialog
import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener
import com.skydoves.colorpickerview.preference.ColorPickerPreferenceManager
import kotlinx.android.synthetic.main.activity_vehicle_detail.*
import retrofit2.Response

class VehicleDetailActivity : BaseActivity() {

    /**
     * Each factory below sets only one of these extras, and onCreate picks creation or edit mode
     * by which one is present.
     */
    companion object {
        private const val EXTRA_VEHICLE_TEMPLATE = "extra_vehicle_template"
        private const val EXTRA_VEHICLE_ID = "extra_vehicle_id"

        fun createVehicleIntent(context: Context, vehicle: Vehicle): Intent {
            val intent = Intent(context, VehicleDetailActivity::class.java)
            intent.putExtra(EXTRA_VEHICLE_ID, vehicle.id)
            return intent
        }

        fun createNewVehicleIntent(context: Context, template: VehicleTemplate): Intent {
            val intent = Intent(context, VehicleDetailActivity::class.java)
            intent.putExtra(EXTRA_VEHICLE_TEMPLATE, template)
            return intent
        }
    }

    /**
     * Obtained through ViewModelProvider, so it outlives activity recreation; vehicle keeps the
     * edits made so far, and onCreate reuses it instead of rebuilding or refetching.
     */
    class VehicleDetailViewModel: LiveDataRequestViewModel() {
        var vehicle: Vehicle? = null
        var creationMode: Boolean = false
        val getVehicle = LiveDataRequest<Vehicle>(this)
        val setVehicle = LiveDataRequest<Vehicle>(this, true, false)
        val deleteVehicle = LiveDataRequest<Unit>(this, true, false)
    }

    private lateinit var validator: Validator

    private lateinit var viewModel: VehicleDetailViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vehicle_detail)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        viewModel = ViewModelProvider(this).get(VehicleDetailViewModel::class.java)

        // as? yields null when the extra is missing or is not a VehicleTemplate, which leaves the
        // screen in edit mode.
        val vehicleTemplate = intent.getSerializableExtra(EXTRA_VEHICLE_TEMPLATE) as? VehicleTemplate
        if (vehicleTemplate != null) {
            viewModel.creationMode = true
        }
        // Falls back to -1L when no id was passed; it is used only when there is no template and
        // no vehicle in the view model.
        val vehicleId = intent.getLongExtra(EXTRA_VEHICLE_ID, -1L)

        validator = Validator(this)
        // Save is blocked while the name field is empty; attemptSave checks this before copying
        // the name into the vehicle.
        validator.addConstraint(
            EditTextConstraint(
                textName,
                EditTextConstraint.Type.NOT_EMPTY,
                textInputName
            )
        )

        viewModel.deleteVehicle.data.observe(
            this, object : BaseObserverAdapter<Unit>(this, loadingSpinner){
                override fun onSuccess(result: Unit, response: Response<Unit>) {
                    // Clears the stored selection only when it points at the vehicle just deleted,
                    // so any other selection stays as it is.
                    if (SettingsManager.getSelectedVehicleID(this@VehicleDetailActivity) == viewModel.vehicle?.id)
                        SettingsManager.setSelectedVehicleID(this@VehicleDetailActivity, null)
                    ToastHandler.makeShort(this@VehicleDetailActivity, R.string.toast_vehicle_deleted)
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
        )

        viewModel.setVehicle.data.observe(
            this, object : BaseObserverAdapter<Vehicle>(this, loadingSpinner) {
                override fun onSuccess(result: Vehicle, response: Response<Vehicle>) {
                    // When no vehicle is selected yet, the saved one becomes the selection; its id
                    // falls back to 0 if the response carries none.
                    if (SettingsManager.getSelectedVehicleID(this@VehicleDetailActivity) == null)
                        SettingsManager.setSelectedVehicleID(this@VehicleDetailActivity, result.id ?: 0)
                    ToastHandler.makeShort(this@VehicleDetailActivity, R.string.toast_vehicle_saved)
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
        )

        viewModel.getVehicle.data.observe(
            this, object : BaseObserverAdapter<Vehicle>(this, loadingSpinner){
                override fun onSuccess(result: Vehicle, response: Response<Vehicle>) {
                    viewModel.vehicle = result
                    createUI(result)
                }

                // A failed fetch leaves nothing to show, so the screen closes; the parent's error
                // handling still runs, and its return value is passed on.
                override fun onError(error: ErrorResponse, response: Response<Vehicle>?): Boolean {
                    finish()
                    return super.onError(error, response)
                }
            }
        )

        // These listeners are registered before createUI runs. Setting the progress there writes
        // the truncated or clamped integer back, so createUI puts the vehicle's own values back.
        seekBarBattery.setOnSeekBarChangeListener(object : SeekBarChangeListenerAdapter() {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Writes a whole number into the shared vehicle, so dragging the bar replaces any
                // fractional capacity.
                viewModel.vehicle?.batteryCapacity = progress.toDouble()
                textBatteryCapacity.text = "$progress kWh"
            }
        })

        seekBarRange.setOnSeekBarChangeListener(object : SeekBarChangeListenerAdapter() {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                viewModel.vehicle?.rangeKm = progress.toDouble()
                textRangeKm.text = "$progress km"
            }
        })

        // A vehicle already in the view model means the activity was recreated, and its pending
        // edits are shown as they stand.
        if (viewModel.vehicle == null) {
            if (vehicleTemplate != null) {
                // A new vehicle has a null id, which attemptSave uses to choose insert over
                // update, and starts white with the template's default capacity and range.
                viewModel.vehicle = Vehicle(
                    id = null,
                    name = "",
                    vehicleTemplate = vehicleTemplate,
                    batteryCapacity = vehicleTemplate.defaultBatteryCapacity,
                    rangeKm = vehicleTemplate.defaultRangeKm,
                    color = "#ffffff"
                )
                viewModel.vehicle?.let { createUI(it) }
            } else {
                // The screen is filled only when this fetch succeeds, from the getVehicle
                // observer.
                viewModel.getVehicle.execute(
                    liveDataRepository.getVehicle(vehicleId)
                )
            }
        } else {
            viewModel.vehicle?.let { createUI(it) }
        }

        buttonSetColor.setOnClickListener {
            openColorPicker()
        }
        containerColor.setOnClickListener {
            openColorPicker()
        }
    }

    private fun openColorPicker() {
        val context = this
        val preferenceID = "selectedVehicleColor"
        // Stores the vehicle's current color under preferenceID; the picker view is given the same
        // name below, so the dialog opens on this color.
        ColorPickerPreferenceManager.getInstance(context).setColor(
            preferenceID,
            Color.parseColor(viewModel.vehicle?.color ?: "#ffffff")
        )
        // OK writes the chosen color into the vehicle as a hex string and redraws the swatch and
        // image; cancel leaves the vehicle untouched.
        val builder = ColorPickerDialog
            .Builder(context)
            .setTitle(R.string.button_set_color)
            .setPositiveButton(R.string.button_ok, ColorEnvelopeListener { envelope, _ ->
                viewModel.vehicle?.color = DisplayUtils.getColorAsHexString(envelope)
                viewModel.vehicle?.let { onColorChanged(it) }
            })
            .setNegativeButton(R.string.button_cancel, null)
            .attachAlphaSlideBar(false)
            .attachBrightnessSlideBar(true)
        val colorPickerView = builder.colorPickerView
        colorPickerView.preferenceName = preferenceID
        builder.show()
    }

    private fun createUI(vehicle: Vehicle) {
        // Set color
        onColorChanged(vehicle)

        // Set Model name
        textModelName.text =
            "${vehicle.vehicleTemplate.brandName} - ${vehicle.vehicleTemplate.modelName}"

        // Set name
        textName.setText(vehicle.name)


        // Example: a capacity of 77.4 sets the progress to 77, and the listener writes 77.0 into
        // the vehicle; these saved copies put 77.4 back after both bars are set, and the range is
        // restored the same way.
        val batteryCapacity = vehicle.batteryCapacity
        val rangeKm = vehicle.rangeKm
        // Set battery progress
        seekBarBattery.progress = vehicle.batteryCapacity.toInt()

        // Set range progress
        seekBarRange.progress = vehicle.rangeKm.toInt()
        vehicle.batteryCapacity = batteryCapacity
        vehicle.rangeKm = rangeKm
    }

    private fun onColorChanged(vehicle: Vehicle) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot read, so
        // vehicle.color must hold a form such as #ffffff.
        val color = Color.parseColor(vehicle.color)
        containerColor.setBackgroundColor(color)

        // The spinner is shown for every load and hidden in both listener callbacks; returning
        // false there lets Glide still put the image, or its failure, on the target.
        imageProgress.visibility = View.VISIBLE
        // The image URL is built from the color, so each color change loads a different picture.
        Glide.with(context)
            .load(
                GlideUtils.getGlideUrl(
                    vehicle.vehicleTemplate.getImageUrl(context, vehicle.color),
                    context
                )
            )
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    imageProgress.visibility = View.GONE
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    imageProgress.visibility = View.GONE
                    return false
                }
            })
            .into(image)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_vehicle_detail, menu)
        // A vehicle not yet saved has nothing to delete, so the delete item is hidden in creation
        // mode.
        menu.findItem(R.id.action_delete).isVisible = viewModel.creationMode.not()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_save -> {
                attemptSave()
                true
            }
            R.id.action_delete -> {
                // Deletion runs only after the user confirms; the id falls back to 0 when the
                // vehicle or its id is null.
                AlertDialog.Builder(this)
                    .setTitle(R.string.title_delete_vehicle)
                    .setMessage(R.string.text_delete_vehicle)
                    .setPositiveButton(R.string.action_delete){ _, _ ->
                        viewModel.deleteVehicle.execute(
                            liveDataRepository.deleteVehicle(viewModel.vehicle?.id ?: 0)
                        )
                    }
                    .setNegativeButton(R.string.button_cancel,null)
                    .show()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun attemptSave() {
        // Validation failure stops here. Only the name needs copying, because the seek bars and
        // the color dialog already write into the vehicle directly.
        if (validator.validate().not()) return
        viewModel.vehicle?.name = textName.text.toString()
        viewModel.vehicle?.let {
            // A null id means the vehicle was never stored, so it is inserted; otherwise the
            // existing record is updated under that id.
            val vehicleId = it.id
            viewModel.setVehicle.execute(
                if (vehicleId == null) liveDataRepository.insertVehicle(it)
                else liveDataRepository.updateVehicle(vehicleId, it)
            )
        }
    }

}
