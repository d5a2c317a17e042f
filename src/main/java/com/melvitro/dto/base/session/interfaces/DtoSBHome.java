/*
 * Remote home of DtoSB: create() returns a DtoSB reference, looked up globally by JNDI_NAME or in
 * the component environment by COMP_NAME.
 */
package com.melvitro.dto.base.session.interfaces;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home interface for the DtoSB session bean.
 *
 */
public interface DtoSBHome extends EJBHome
{
  public static final String COMP_NAME="java:comp/env/ejb/DtoSB";
  public static final String JNDI_NAME="ejb/DtoSBHome";

  public DtoSB create() throws CreateException, RemoteException;

}
