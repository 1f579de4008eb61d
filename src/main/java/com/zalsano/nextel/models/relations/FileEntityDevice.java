/*
 * Join row linking a file entity to a device by their _id values. The setters either store the
 * given objects or, given an int, create or update id-only objects so ORMLite can write just the
 * foreign keys.
 */
package com.zalsano.nextel.models.relations;

import com.zalsano.nextel.models.ManyToManyRelation;
import com.zalsano.nextel.models.mainmodels.DeviceModel;
import com.zalsano.nextel.models.mainmodels.FileEntityModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Device to file reference. Represents {@code FileEntityDevice} table.
 */
@DatabaseTable(tableName = FileEntityDevice.TABLE_NAME)
public class FileEntityDevice extends ManyToManyRelation {

	public static final String TABLE_NAME = "FileEntityDevice";
	public static final String FILE_ENTITY_COLUMN = "fileEntity";
	public static final String DEVICE_COLUMN = "device";

	/**
	 * Persisted in the "fileEntity" column as the file's _id.
	 */
	@DatabaseField(columnName = FILE_ENTITY_COLUMN, foreign = true, foreignColumnName = "_id")
	private FileEntityModel fileEntity;

	/**
	 * Persisted in the "device" column as the device's _id.
	 */
	@DatabaseField(columnName = DEVICE_COLUMN, foreign = true, foreignColumnName = "_id")
	private DeviceModel device;

	public DeviceModel getDevice() {
		return device;
	}

	public void setDevice(DeviceModel device) {
		this.device = device;
	}

	public FileEntityModel getFileEntity() {
		return fileEntity;
	}

	public void setFileEntity(FileEntityModel fileEntity) {
		this.fileEntity = fileEntity;
	}

	/**
	 * Reuses any device already set, including one passed to setDevice(DeviceModel), and changes
	 * its id in place.
	 */
	public void setDevice(int device) {
		if (this.device == null) {
			this.device = new DeviceModel();
		}
		this.device.setId(device);
	}

	/**
	 * Reuses any file entity already set and changes its id in place rather than replacing the
	 * object.
	 */
	public void setFileEntity(int fileEntity) {
		if (this.fileEntity == null) {
			this.fileEntity = new FileEntityModel();
		}
		this.fileEntity.setId(fileEntity);
	}
}
