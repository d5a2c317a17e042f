/*
 * Remote EJB component interface of the DtoSB session bean: single and batch insert, update and
 * delete of DtoBase objects, a count under a Filter, and table create, drop and delete-all by
 * DTOBaseHandle. Clients obtain it through DtoSBHome.create(). Every method declares
 * RemoteException, as remote interfaces require, plus java.lang.Exception, which callers must
 * catch or rethrow. Remote arguments and results pass by value, so changes the bean makes to a
 * passed DtoBase or list do not reach the caller.
 */
package com.melvitro.dto.base.session.interfaces;

import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.delete.DeleteHandle;
import com.melvitro.dto.filter.Filter;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Vector;

import javax.ejb.EJBObject;

/**
 * Session Bean interface
 *
 */
public interface DtoSB
    extends EJBObject
{

  public void updateWithPk( DtoBase dto , Vector exclude) throws java.lang.Exception, RemoteException;

  public void insert( DtoBase dto , Vector exclude) throws java.lang.Exception, RemoteException;

  public void insertOrUpdate( DtoBase dto , Vector exclude) throws java.lang.Exception, RemoteException;

  /**
   * Unlike insert it returns a DtoBase; since arguments pass by value, the caller must read this
   * result, as its own argument is left unchanged.
   */
  public DtoBase insertAndReturn(DtoBase dto , Vector exclude) throws java.lang.Exception, RemoteException;

  public void deleteWithPk( DtoBase dto,Vector excludes) throws java.lang.Exception, RemoteException;

  public void deleteWithPkOrForeign( DtoBase dto, DeleteHandle deleteHandle) throws java.lang.Exception, RemoteException;

  /**
   * Raw ArrayList and Vector parameters leave element types unchecked at compile time, yet every
   * element must be serializable to cross the remote call.
   */
  public void deleteWithPksOrForeigns(java.util.ArrayList dtos,DeleteHandle deleteHandle) throws java.lang.Exception, RemoteException;

  public void updateWithPks(java.util.ArrayList dtos,Vector excludes) throws java.lang.Exception, RemoteException;

  public void inserts(java.util.ArrayList dtos,Vector excludes) throws java.lang.Exception, RemoteException;

  public void insertsOrUpdates(java.util.ArrayList dtos,Vector excludes) throws java.lang.Exception, RemoteException;

  public java.util.ArrayList insertsAndReturn(java.util.ArrayList dtos,Vector excludes) throws java.lang.Exception, RemoteException;

  public void deleteWithPks(java.util.ArrayList dtos,Vector excludes) throws java.lang.Exception, RemoteException;

  public int count(Filter filter, DTOBaseHandle handle) throws java.lang.Exception, RemoteException;

  public void createTable(DTOBaseHandle handle) throws java.lang.Exception, RemoteException;

  public void createTables(Vector handles) throws java.lang.Exception, RemoteException;

  public void dropTable(DTOBaseHandle handle) throws java.lang.Exception, RemoteException;

  public void dropTables(Vector handles) throws java.lang.Exception, RemoteException;

  public void updateWithPkOrList( ArrayList<DtoBase> dtos,DtoBase dto,DTOBaseHandle handle) throws java.lang.Exception, RemoteException;

  public void deleteWithPkOrList( ArrayList<DtoBase> dtos,DTOBaseHandle handle) throws java.lang.Exception, RemoteException;

  public void deleteAll(DTOBaseHandle handle,String passwd) throws java.lang.Exception, RemoteException;

}
