package com.zalsano.nextel.models.relations;

import com.zalsano.nextel.models.ManyToManyRelation;
import com.zalsano.nextel.models.mainmodels.ProgramModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The program-session relation table in the database.
 * 
 */

@DatabaseTable(tableName = ProgramSession.TABLE_NAME)
public class ProgramSession extends ManyToManyRelation {

	/**
	 * the name for the session id column in the database.
	 */
	public static final String SESSION_COLUMN = "session";

	/**
	 * the name for the program id column in the database.
	 */
	public static final String PROGRAM_COLUMN = "program";

	/**
	 * the name of the table in the database
	 */
	public static final String TABLE_NAME = "ProgramSession";

	/**
	 * The program reference.
	 */
	@DatabaseField(foreign = true, foreignColumnName = "_id", columnName = PROGRAM_COLUMN)
	private ProgramModel program;

	/**
	 * The session reference.
	 */
	@DatabaseField(foreign = true, foreignColumnName = "_id", columnName = SESSION_COLUMN)
	private ProgramModel session;

	public ProgramModel getProgram() {
		return program;
	}
	/**
	 * Both columns reference programs, and the session is another program row. Always builds a new
	 * object holding only the id, dropping any earlier reference.
	 */
	public void setProgram(int program) {
		this.program = new ProgramModel();
		this.program.setId(program);
	}
	public ProgramModel getSession() {
		return session;
	}
	/**
	 * Same as setProgram: the session is replaced by a fresh program holding only the id.
	 */
	public void setSession(int session) {
		this.session = new ProgramModel();
		this.session.setId(session);
	}
}
