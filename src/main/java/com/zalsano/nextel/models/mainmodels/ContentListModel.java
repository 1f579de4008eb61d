/*
 * Maps one content-list entry to a row of the Contentlist table, holding a content type, a content
 * string, a sort position and a link to a submodule. Its title comes from the localization
 * selected by the base class, and the entry is visible only when that title is non-empty. Its
 * action type is read from the linked submodule rather than stored on the entry.
 */
package com.zalsano.nextel.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.nextel.models.ActionTypeItemInterface;
import com.zalsano.nextel.models.BaseLocalizableModel;
import com.zalsano.nextel.models.localization.ContentListLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = ContentListModel.TABLE_NAME)
public class ContentListModel extends
		BaseLocalizableModel<ContentListLocalization> implements
		ActionTypeItemInterface {

	public static final String CONTENT_COLUMN = "content";
	public static final String TABLE_NAME = "Contentlist";
	public static final String ORDER_COLUMN = "_order";
	public static final String SUBMODULE_COLUMN = "submoduleId";
	public static final String CONTENT_TYPE_COLUMN = "content_type";

	/**
	 * ORMLite persists enums by constant name by default, so renaming a constant leaves existing
	 * rows unable to map back to it.
	 */
	public enum ContentType {
		WEB_CONTAINER, CONTENT_PAGE, MODULE
	};

	/**
	 * Filled by ORMLite from localization rows whose foreign field points back to this entry; not
	 * a column of this table.
	 */
	@ForeignCollectionField
	private ForeignCollection<ContentListLocalization> localization;

	@DatabaseField(foreign = true, columnName = SUBMODULE_COLUMN, foreignColumnName = "_id")
	private SubmoduleModel submodule;

	@DatabaseField(columnName = CONTENT_TYPE_COLUMN)
	private ContentType contentType;

	@DatabaseField(columnName = CONTENT_COLUMN)
	private String content;

	@DatabaseField(columnName = ORDER_COLUMN)
	private int order;

	public ContentType getContentType() {
		return contentType;
	}

	public void setContentType(ContentType contentType) {
		this.contentType = contentType;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	@Override
	public boolean isVisible() {
		return !TextUtils.isEmpty(getTitle());
	}

	@Override
	public ForeignCollection<ContentListLocalization> getLocalizationFields() {
		return localization;
	}

	/**
	 * Yields "" rather than null when no localization is selected.
	 */
	@Override
	public String getTitle() {
		checkCurrentLocalization();
		return currentLocalization == null ? "" : currentLocalization.getTitle();
	}

	@Override
	public SubmoduleModel getSubmodule() {
		return submodule;
	}

	@Override
	public void setSubmodule(SubmoduleModel submodule) {
		this.submodule = submodule;
	}
	
	/**
	 * Only the id matters when ORMLite writes the link, so a placeholder holding just the id is
	 * enough; an already attached instance has its id overwritten in place, which any other holder
	 * of that instance also sees.
	 */
	public void setSubmodule(int submoduleId) {
		if(submodule == null) {
			submodule = new SubmoduleModel();
		}
		submodule.setId(submoduleId);
	}

	/**
	 * Falls back to 0 when no submodule is linked.
	 */
	@Override
	public int getOptActionType() {
		return submodule != null ? submodule.getActionType() : 0;
	}

}
