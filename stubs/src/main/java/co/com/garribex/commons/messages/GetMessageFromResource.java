/*
 * Stand-in for the maker's commons library (message lookup), which no registry serves.
 */
package co.com.garribex.commons.messages;

import java.util.ResourceBundle;

/**
 * Looks up response texts in the resource bundles of each module.
 */
public class GetMessageFromResource
{
	/**
	 * Returns the text of a response code.
	 * @param codigo Code of the response, such as "T102"
	 * @param modulo Name of the resource bundle that holds the code
	 * @return The text for the code
	 * @throws java.util.MissingResourceException If the bundle or the code is not found
	 */
	public static String consultarMensajeRespuesta(String codigo, String modulo)
	{
		return ResourceBundle.getBundle(modulo).getString(codigo);
	}
}
