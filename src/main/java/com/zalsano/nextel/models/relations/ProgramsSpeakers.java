package com.zalsano.nextel.models.relations;

import com.zalsano.nextel.models.ManyToManyRelation;
import com.zalsano.nextel.models.mainmodels.ProgramModel;
import com.zalsano.nextel.models.mainmodels.SpeakerModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The program-speaker relation table in the database.
 * 
 */

@DatabaseTable(tableName = ProgramsSpeakers.TABLE_NAME)
public class ProgramsSpeakers extends ManyToManyRelation {

	/**
	 * the name for the speaker id column in the database.
	 */
	public static final String SPONSOR_COLUMN = "sponsor";

    /**
	 * the name for the order column in the database.
	 */
    public static final String ORDER_COLUMN = "order_column";

    /**
     * the name for the program id column in the database.
     */
	public static final String PROGRAM_COLUMN = "program";

	/**
	 * the name of the table in the database
	 */
	public static final String TABLE_NAME = "ProgramSpeakers";

	/**
	 * The program reference.
	 */
	@DatabaseField(foreign = true, foreignColumnName = "_id", columnName = PROGRAM_COLUMN)
	private ProgramModel program;

	/**
	 * The speaker reference.
	 */
	@DatabaseField(foreign = true, foreignColumnName = "_id", columnName = SPONSOR_COLUMN)
	private SpeakerModel person;

    /**
     * The sort position
     */
    @DatabaseField(columnName = ORDER_COLUMN)
    private int sequenceNumber;


	public ProgramModel getProgram() {
		return program;
	}
	/**
	 * Always builds a new program object holding only the id.
	 */
	public void setProgram(int program) {
        this.program = new ProgramModel();
        this.program.setId(program);
	}
	public SpeakerModel getPerson() {
		return person;
	}
	/**
	 * The speaker id goes into the column named by SPONSOR_COLUMN. A new speaker object holding
	 * only the id replaces any earlier one.
	 */
	public void setPerson(int speaker) {
        this.person = new SpeakerModel();
        this.person.setId(speaker);
	}

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    /**
     * Stored in ORDER_COLUMN. This class defines no ordering of its own, so sorting by this value
     * is left to the caller or query.
     */
    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }
}
