/*
 * Supplies upload tickets and attaches an uploaded image as a thumbnail to a VPMReference or
 * DesignSight item. attachThumbnail checks the id and type, verifies the caller's CE stamp and
 * deletes the current preview. When both a file name and a receipt are given, it creates a derived
 * representation object and checks the file into it through ServiceUtils.performCheckin. Without
 * both, the call only removes the preview.
 */
package com.lanvebex.smasds.powerby.services;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.lanvebex.smasds.common.Data;
import com.lanvebex.smasds.powerby.services.util.CommandBuilder;
import com.lanvebex.smasds.powerby.services.util.ServiceUtils;

import java.util.Arrays;
import java.util.Objects;

import javax.json.JsonObject;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.util.StringList;
import matrix.util.UUID;

public final class ThumbnailServices
{
  private ThumbnailServices()
  {
  }

  /**
   * The input is ignored; every ticket is requested with the same fixed argument.
   */
  public static JsonObject getThumbnailCheckinTicket(Context context, JsonObject input) throws Exception
  {
    return ServiceUtils.getCheckinTicket(context, "plmx");
  }

  public static JsonObject attachThumbnail(Context context, JsonObject input) throws Exception
  {
    String itemId = input.getString("itemId", "");
    BusinessObject bus = new BusinessObject(itemId);
    if (!Data.isValidUUID(itemId) || !bus.exists(context))
    {
      throw new IllegalArgumentException("Invalid item id: " + itemId);
    }
    StringList objSelects = StringList.create("type");
    BusinessObjectWithSelect busWithSelect = bus.select(context, objSelects);
    if (!Arrays.asList("VPMReference", "DesignSight").contains(busWithSelect.getSelectData("type")))
    {
      throw new IllegalArgumentException("Invalid item id: " + itemId);
    }
    // The stamp check is skipped only for the literal "bypass-cestamp-check"; a missing stamp
    // defaults to empty and is still checked.
    String cestamp = input.getString("cestamp", "");
    if (!Objects.equals(cestamp, "bypass-cestamp-check"))
    {
      BusinessObject.checkCEStamp(context, itemId, cestamp);
    }
    ServiceUtils.deletePreviewImage(context, itemId);
    String filename = input.getString("filename", "");
    String ticket = input.getString("receipt", "");
    if (!filename.isEmpty() && !ticket.isEmpty())
    {
      // Policy and vault are computed from the dictionary class of this representation type rather
      // than fixed here.
      String repType = "PLMDerivedObjRepresentation";
      IPLMDictionaryPublicItf itf = new IPLMDictionaryPublicFactory().getDictionary();
      IPLMDictionaryPublicClassItf thumbClassItf = itf.getClass(context, repType);
      String policy = itf.computeNewPolicyToUse2(context, thumbClassItf, null);
      String vault = itf.retrieveVaults(context, thumbClassItf, null, null, null);
      // One fresh UUID serves as physical, logical, version and major id and as the version
      // attribute, and is reused in the checkin call.
      String pId = UUID.getNewUUIDHEXString();
      String streamDescriptors = String.format("SDV0(6,'',jpeg,%s)", ServiceUtils.generateWatermark());
      new CommandBuilder("add bus", repType, itemId, "").append("vault", vault).append("policy", policy)
          .append("physicalid", pId).append("logicalid", pId).append("versionid", pId).append("majorid", pId)
          .append(null, "StreamDescriptors", streamDescriptors).append(null, "PLMEntity.C_updatestamp", "0")
          .append(null, "PLMEntity.V_sec_level", "0").append(null, "PLMReference.V_VersionID", pId)
          .append(null, "PLMReference.V_order", "1").append(null, "PLMDerivedObjRepresentation.V_DerivedOf", itemId)
          .exec(context);
      ServiceUtils.performCheckin(context, pId, "6", pId + "_''.6", filename, ticket);
    }
    return null;
  }
}
