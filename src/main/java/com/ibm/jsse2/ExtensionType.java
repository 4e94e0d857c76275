/*
 * Maps extension ids to types. server_name and renegotiation_info are shared constants, and any
 * other id gets a new instance named after its number.
 */
package com.ibm.jsse2;

/*
 * Hello extension type; ids nobody knows are kept as they came
 */
final class ExtensionType
{
	// server_name (RFC 6066)
	static final ExtensionType SERVER_NAME = new ExtensionType( 0, "server_name" );

	// renegotiation_info (RFC 5746)
	static final ExtensionType RENEGOTIATION_INFO = new ExtensionType( 0xFF01, "renegotiation_info" );

	final int id;
	final String name;

	private ExtensionType( int id, String name )
	{
		this.id = id;
		this.name = name;
	}

	static ExtensionType valueOf( int id )
	{
		// Known ids return the shared instance, so those two can be compared with ==. Two lookups
		// of the same unknown id give different objects.
		if ( id == SERVER_NAME.id )
		{
			return SERVER_NAME;
		}

		if ( id == RENEGOTIATION_INFO.id )
		{
			return RENEGOTIATION_INFO;
		}

		// For example, id 35 gets the name "type_35".
		return new ExtensionType( id, "type_" + id );
	}

	public String toString()
	{
		return this.name;
	}
}
