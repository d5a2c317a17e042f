package com.melvitro.dto.base.session.interfaces;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

/**
 * Local home interface for the DtoSB session bean.
 *
 */
public interface DtoSBLocalHome extends EJBLocalHome
{
  /**
   * These resolve only to a local home, usable from callers in the same JVM.
   */
  public static final String COMP_NAME="java:comp/env/ejb/DtoSBLocal";
  public static final String JNDI_NAME="DtoSBLocal";

  public DtoSBLocal create() throws CreateException;

}
