/*
 * Maps one ORMLite join row between a program and a PDF. Equality and hashing depend only on the
 * two linked ids.
 */
package com.zalsano.nextel.models.relations;

import com.zalsano.nextel.models.ManyToManyRelation;
import com.zalsano.nextel.models.mainmodels.PdfModel;
import com.zalsano.nextel.models.mainmodels.ProgramModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = ProgramPdfModel.TABLE_NAME)
public class ProgramPdfModel  extends ManyToManyRelation {

	public final static String TABLE_NAME = "programPDF";

	/**
	 * the name for the pdf column in the database.
	 * 
	 */
	public static final String PDF_COLUMN = "pdf";

	/**
	 * the name for the program column in the database
	 * 
	 */
	public static final String PROGRAM_COLUMN = "program";

	/**
	 * With foreignAutoRefresh, ORMLite loads the full PDF row when this relation is read.
	 */
	@DatabaseField(foreign = true, columnName = PDF_COLUMN, foreignAutoRefresh = true)
	PdfModel pdf;

	@DatabaseField(foreign = true, columnName = PROGRAM_COLUMN)
	ProgramModel program;

	public ProgramModel getProgram() {
		return program;
	}

	public void setProgram(int program) {
		if(this.program == null) this.program = new ProgramModel();
		this.program.setId(program);
	}

	public PdfModel getPdf() {
		return pdf;
	}


	/**
	 * A PDF model that is already attached keeps its identity and only its id changes.
	 */
	public void setPdf(int pdf) {
		if (this.pdf == null) {
			this.pdf = new PdfModel();
		}
		this.pdf.setId(pdf);
	}

	/**
	 * Both program and pdf must be set before calling this, since their ids are read directly. For
	 * example, program 2 and pdf 7 give 31 * (31 + 2) + 7 = 1030.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;

		int result = 1;
		result = prime * result + program.getId();
		result = prime * result + pdf.getId();

		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		ProgramPdfModel other = (ProgramPdfModel) obj;
		// Two rows are equal when both ids match, which keeps equals in line with hashCode.
		if (program.getId() == other.program.getId() && pdf.getId() == other.pdf.getId()) {
			return true;
		}
		return false;
	}

}
