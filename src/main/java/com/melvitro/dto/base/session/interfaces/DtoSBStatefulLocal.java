/*
 * Local counterpart of DtoSBStateful with the same three calls; they declare only
 * java.lang.Exception, and arguments such as the Filter pass by reference.
 */
package com.melvitro.dto.base.session.interfaces;

import com.melvitro.dto.db.SQLInfo;
import com.melvitro.dto.filter.Filter;

import javax.ejb.EJBLocalObject;

/**
 * Session Bean interface
 *
 */
public interface DtoSBStatefulLocal       extends EJBLocalObject
{

   public void SQLInit(Filter filter) throws java.lang.Exception;
   public SQLInfo SQLMoreMoveable(int rows) throws java.lang.Exception;
   public SQLInfo SQLMore() throws java.lang.Exception;

}
