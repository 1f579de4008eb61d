/*
 * Maps an error entry belonging to a device onto the DeviceErrors table. Its title and description
 * come from the localization selected by the base class, and errors sort by that title.
 */
package com.zalsano.nextel.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.nextel.models.BaseLocalizableModel;
import com.zalsano.nextel.models.localization.DeviceErrorLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = DeviceErrorModel.TABLE_NAME)
public class DeviceErrorModel extends BaseLocalizableModel<DeviceErrorLocalization>  implements Comparable<DeviceErrorModel>, Serializable {

	public static final String TABLE_NAME = "DeviceErrors";
	public static final String DEVICE_COLUMN = "deviceId";
	
	@DatabaseField(foreign = true, columnName = DEVICE_COLUMN, foreignColumnName = "_id")
	private DeviceModel device;
	
	@ForeignCollectionField
	private ForeignCollection<DeviceErrorLocalization> localizationsFields;
	
	@Override
	public boolean isVisible() {
		return !TextUtils.isEmpty(getTitle());
	}

	@Override
	public ForeignCollection<DeviceErrorLocalization> getLocalizationFields() {
		return localizationsFields;
	}

	public  DeviceModel getDevice() {
		return device;
	}
	
	/**
	 * Creates a placeholder DeviceModel carrying just the id when none is attached, otherwise
	 * overwrites the attached one's id; only that id is written to the deviceId column.
	 */
	public void setDevice(int deviceId) {
		if(device == null) {
			device = new DeviceModel();
		}
		
		device.setId(deviceId);
	}
	
	/**
	 * Case-sensitive String.compareTo on titles, so "Overheat" sorts before "low battery" because
	 * 'O' (79) is below 'l' (108); an error with no selected localization has title "" and sorts
	 * first.
	 */
	@Override
	public int compareTo(DeviceErrorModel another) {
		return getTitle().compareTo(another.getTitle());
	}
	
	public String getDescription() {
		checkCurrentLocalization();
		return currentLocalization == null ? "" : currentLocalization.getDescription();
	}

	@Override
	public String getTitle() {
		checkCurrentLocalization();
		return currentLocalization == null ? "" : currentLocalization.getTitle();
	}

}
