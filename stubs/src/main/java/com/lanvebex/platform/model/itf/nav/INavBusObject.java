// Stand-in for the PLM server's navigation API: a business object to navigate from.
package com.lanvebex.platform.model.itf.nav;

public interface INavBusObject extends IOxIdentifiable
{
}
