/*
 * A mutable bean for one formula member. It holds the member's id, number, long number and name,
 * its dimension's number and short number, and a variable flag that is kept non-null through its
 * setter.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

/**
 * One member of a rule formula as stored in the JSON column dimenstionjsonfix of eb_bizrulesetacc.
 */
public class FormulaMemberDto {

	private Long id;
	private String number;
	private String longNumber;
	private String name;
	private String dimNumber;
	private String dimShortNumber;
	/**
	 * Defaults to FALSE, so a member whose flag was never set reads as not a variable.
	 */
	private Boolean variable = Boolean.FALSE;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getLongNumber() {
		return longNumber;
	}

	public void setLongNumber(String longNumber) {
		this.longNumber = longNumber;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDimNumber() {
		return dimNumber;
	}

	public void setDimNumber(String dimNumber) {
		this.dimNumber = dimNumber;
	}

	public String getDimShortNumber() {
		return dimShortNumber;
	}

	public void setDimShortNumber(String dimShortNumber) {
		this.dimShortNumber = dimShortNumber;
	}

	public Boolean getVariable() {
		return variable;
	}

	public void setVariable(Boolean variable) {
		// A null argument is stored as FALSE, so the setter never leaves the flag null.
		this.variable = variable == null ? Boolean.FALSE : variable;
	}
}
