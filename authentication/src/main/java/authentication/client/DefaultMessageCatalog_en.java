/*
 * Inherits the default table unchanged for English locales.
 */
package authentication.client;

public class DefaultMessageCatalog_en extends DefaultMessageCatalog
{
}
