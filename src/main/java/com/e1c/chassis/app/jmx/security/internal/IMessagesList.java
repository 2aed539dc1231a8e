/*
 * Localized messages for JMX security: Messages is the implementation LocalizableFactory builds
 * for this interface, each method returns a text whose default wording is its @DefaultString, and
 * the invalid_credentials__0 argument fills the {0} slot.
 */
package com.e1c.chassis.app.jmx.security.internal;

import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

@Localizable
interface IMessagesList {
    IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

    @DefaultString("Access denied.")
    String access_denied();

    @DefaultString("Failed to authenticate.")
    String failed_to_authenticate();

    @DefaultString("Invalid credentials \"{0}\".")
    String invalid_credentials__0(Object credentials);

    @DefaultString(
            "Insecure JMX security settings: JMX is configured to be accessed with a login/password pair" +
                    " \"admin/admin\" or \"operator/operator\" (or both)." +
                    " Consider choosing more secure combinations.")
    String insecure_credentials();
}
