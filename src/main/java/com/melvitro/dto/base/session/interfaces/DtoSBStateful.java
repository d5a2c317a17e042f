/*
 * Remote EJB component interface with three query calls: SQLInit takes a Filter and returns
 * nothing, while SQLMore and SQLMoreMoveable, given a row count, each return an SQLInfo.
 */
package com.melvitro.dto.base.session.interfaces;

import com.melvitro.dto.db.SQLInfo;
import com.melvitro.dto.filter.Filter;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Session Bean interface
 *
 */
public interface DtoSBStateful
    extends EJBObject
{

   public void SQLInit(Filter filter) throws java.lang.Exception, RemoteException;
   public SQLInfo SQLMoreMoveable(int rows) throws java.lang.Exception, RemoteException;
   public SQLInfo SQLMore() throws java.lang.Exception, RemoteException;

}
