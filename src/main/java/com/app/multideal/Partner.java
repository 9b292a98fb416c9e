/*
 * A plain data holder for one partner entry, with nine text fields and two flags. Values are
 * stored and returned as given, with no checks or conversions; even the product count is kept as a
 * string.
 */
package com.app.multideal;

public class Partner
{
	/**
	 * The full constructor sets all nine together; the no-argument constructor leaves them null.
	 */
	private String id, name, image_url, program_url, products_number,
			country_code, description, local_description, currency;
	/**
	 * Neither constructor sets these flags, so both start false until their setters run.
	 */
	private boolean selectable_program, selected;

	public Partner()
	{
	}

	public Partner(String id, String name, String image_url, String program_url,
			String products_number, String country_code, String description,
			String local_description, String currency)
	{
		this.id = id;
		this.name = name;
		this.image_url = image_url;
		this.program_url = program_url;
		this.products_number = products_number;
		this.country_code = country_code;
		this.description = description;
		this.local_description = local_description;
		this.currency = currency;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getImage_url()
	{
		return image_url;
	}

	public void setImage_url(String image_url)
	{
		this.image_url = image_url;
	}

	public String getProgram_url()
	{
		return program_url;
	}

	public void setProgram_url(String program_url)
	{
		this.program_url = program_url;
	}

	public String getProducts_number()
	{
		return products_number;
	}

	public void setProducts_number(String products_number)
	{
		this.products_number = products_number;
	}

	public String getCountry_code()
	{
		return country_code;
	}

	public void setCountry_code(String country_code)
	{
		this.country_code = country_code;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getLocal_description()
	{
		return local_description;
	}

	public void setLocal_description(String local_description)
	{
		this.local_description = local_description;
	}

	public String getCurrency()
	{
		return currency;
	}

	public void setCurrency(String currency)
	{
		this.currency = currency;
	}

	public boolean isSelectable_program()
	{
		return selectable_program;
	}

	public void setSelectable_program(boolean selectable_program)
	{
		this.selectable_program = selectable_program;
	}

	public boolean isSelected()
	{
		return selected;
	}

	/**
	 * setSelected does not look at selectable_program, so any combination of the two flags can be
	 * stored.
	 */
	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}
}
