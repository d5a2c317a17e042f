/*
 * Local home for DtoSBStatefulLocal; create() returns a new local reference, found under COMP_NAME
 * in the component environment or JNDI_NAME directly.
 */
package com.melvitro.dto.base.session.interfaces;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

/**
 * Local home interface for the DtoSBStateful session bean.
 *
 */
public interface DtoSBStatefulLocalHome extends EJBLocalHome
{
  public static final String COMP_NAME="java:comp/env/ejb/DtoSBStatefulLocal";
  public static final String JNDI_NAME="DtoSBStatefulLocal";

  public DtoSBStatefulLocal create() throws CreateException;

}
