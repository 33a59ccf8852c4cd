// Stand-in for the PLM server's product services API: creating a reference adds a business object
// of the class's type, named by its external id, with the given attributes.
package com.lanvebex.platform.model.product.services;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.lanvebex.platform.model.itf.Oxid;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;

import java.util.Map;

import matrix.db.Context;
import matrix.db.Database;
import matrix.db.Policy;

public final class ProductBrowseProvider
{
	private ProductBrowseProvider()
	{
	}

	public static final class ReferenceFactory
	{
		private ReferenceFactory()
		{
		}

		public IOxIdentifiable createProductReferenceFromType(Context context, Object a,
			IPLMDictionaryPublicClassItf dictionaryClass, Object b, Map<?, ?> attributes, Object c)
		{
			IPLMDictionaryPublicItf dictionary = new IPLMDictionaryPublicItf();
			Database.Node reference = Database.create(context, 'B', null, dictionaryClass.getName());
			reference.policy = dictionary.computeNewPolicyToUse2(context, dictionaryClass, null);
			reference.vault = dictionary.retrieveVaults(context, dictionaryClass, null, null, null);
			reference.revision = new Policy(reference.policy).getRevisionString(context, 0, 0);
			attributes.forEach((name, value) -> reference.setAttribute(name.toString(), value.toString()));
			reference.name = reference.attribute("PLM_ExternalID");
			Oxid oxid = new Oxid(reference.id);
			return () -> oxid;
		}
	}

	public static ReferenceFactory getReferenceFactory()
	{
		return new ReferenceFactory();
	}
}
