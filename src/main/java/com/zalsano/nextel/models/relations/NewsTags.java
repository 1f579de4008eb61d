package com.zalsano.nextel.models.relations;

import com.zalsano.nextel.models.ManyToManyRelation;
import com.zalsano.nextel.models.mainmodels.NewsModel;
import com.zalsano.nextel.models.mainmodels.TagModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = NewsTags.TABLE_NAME)
public class NewsTags extends ManyToManyRelation implements Comparable<NewsTags> {
	/**
	 * The column name for the news id column in the database.
	 */
	public static final String NEWS_COLUMN = "news";

	/**
	 * the name for the tag id column in the database.
	 */
	public static final String TAG_COLUMN = "tag";
	public static final String ORDER_COLUMN = "order";

	/**
	 * the name of the table in the database
	 */
	public static final String TABLE_NAME = "NewsTags";

	/**
	 * The news reference.
	 */

	@DatabaseField(foreign = true, foreignColumnName = "_id", columnName = NEWS_COLUMN)
	private NewsModel news;

	/**
	 * The tag reference.
	 */
	@DatabaseField(foreign = true, foreignColumnName = "_id", columnName = TAG_COLUMN)
	private TagModel tag;

	/**
	 * The sort position
	 */
	@DatabaseField(columnName = ORDER_COLUMN)
	private int SN;

	public NewsModel getNews() {
		return news;
	}

	/**
	 * Always builds a new news object holding only the id, which is enough for the foreign column.
	 * Its other fields stay unset until loaded.
	 */
	public void setNews(int newsId) {
		this.news = new NewsModel();
		this.news.setId(newsId);
	}

	public TagModel getTag() {
		return tag;
	}

	public void setTag(int tagId) {

		this.tag = new TagModel();
		this.tag.setId(tagId);
	}

	public int getSN() {
		return SN;
	}

	public void setSN(int sN) {
		this.SN = sN;
	}

	@Override
	public int compareTo(NewsTags another) {
		int result = Integer.valueOf(getSN()).compareTo(Integer.valueOf(another.getSN()));
		if (result == 0) {
			if(getTag() == null || another.getTag() == null || 
					getTag().getTitle() == null || another.getTag().getTitle() == null) {
				return 0;
			}
			return getTag()
					.getTitle()
					.compareToIgnoreCase(
							another.getTag().getTitle());
		}
		return result;
	}
}
