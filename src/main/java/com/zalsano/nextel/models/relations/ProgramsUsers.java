package com.zalsano.nextel.models.relations;

import com.zalsano.nextel.models.ManyToManyRelation;
import com.zalsano.nextel.models.mainmodels.MMUserModel;
import com.zalsano.nextel.models.mainmodels.ProgramModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The program-user relation table in the database.
 * 
 */

@DatabaseTable(tableName = ProgramsUsers.TABLE_NAME)
public class ProgramsUsers extends ManyToManyRelation {

	/**
	 * the name for the user id column in the database.
	 */
	public static final String USER_COLUMN = "user";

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
	public static final String TABLE_NAME = "ProgramUsers";

	/**
	 * The program reference.
	 */
	@DatabaseField(foreign = true, foreignColumnName = "_id", columnName = PROGRAM_COLUMN)
	private ProgramModel program;

	/**
	 * The user reference.
	 */
	@DatabaseField(foreign = true, foreignColumnName = "_id", columnName = USER_COLUMN)
	private MMUserModel user;

    /**
     * The sort position
     */
    @DatabaseField(columnName = ORDER_COLUMN)
    private int sequenceNumber;


	public ProgramModel getProgram() {
		return program;
	}
	/**
	 * Same for the program: each call creates a fresh object holding only the id.
	 */
	public void setProgram(int program) {
        this.program = new ProgramModel();
        this.program.setId(program);
	}
	public MMUserModel getUser() {
		return user;
	}
	/**
	 * Always builds a new user object holding only the id, so an earlier user reference is dropped
	 * rather than changed.
	 */
	public void setUser(int user) {
        this.user = new MMUserModel();
        this.user.setId(user);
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
