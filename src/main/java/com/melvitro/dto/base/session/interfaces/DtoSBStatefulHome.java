/*
 * Remote home for DtoSBStateful; each create() returns a new session reference, looked up globally
 * by JNDI_NAME or in the component environment by COMP_NAME.
 */
package com.melvitro.dto.base.session.interfaces;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home interface for the DtoSBStateful session bean.
 *
 */
public interface DtoSBStatefulHome extends EJBHome {
  public static final String COMP_NAME="java:comp/env/ejb/DtoSBStateful";
  public static final String JNDI_NAME="ejb/DtoSBStateful";

  public DtoSBStateful create() throws CreateException, RemoteException;

}
