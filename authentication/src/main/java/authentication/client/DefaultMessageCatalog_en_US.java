/*
 * Inherits the same table again, so US English lookups match.
 */
package authentication.client;

public class DefaultMessageCatalog_en_US extends DefaultMessageCatalog_en
{
}
