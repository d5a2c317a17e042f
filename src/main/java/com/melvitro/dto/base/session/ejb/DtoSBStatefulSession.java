package com.melvitro.dto.base.session.ejb;

/**
 * Session bean class for the DtoSBStateful enterprise bean; delegates the lifecycle methods to DtoSBStateful. 
 */
public class DtoSBStatefulSession extends DtoSBStateful implements javax.ejb.SessionBean
{

  /**
    * Called when the bean instance is activated.<P>
    * <B>Used for internal processing by the EJB server. 
    * Should not be called directly from client applications.</B>
    */
    public void ejbActivate() throws javax.ejb.EJBException
    {
      // This forwards to DtoSBStateful, whose activate and passivate callbacks are empty.
      super.ejbActivate();
    }

  /**
    * Called before the bean instance is passivated.<P> 
    * <B>Used for internal processing by the EJB server. 
    * Should not be called directly from client applications.</B>
    */
    public void ejbPassivate() throws javax.ejb.EJBException
    {
      super.ejbPassivate();
    }


  /**
    * Associates the session bean with its session context.<P> 
    * <B>Used for internal processing by the EJB server. 
    * Should not be called directly from client applications.</B>
    */
    public void setSessionContext(javax.ejb.SessionContext ctx) throws javax.ejb.EJBException
    {
      // The context is kept in DtoSBStateful's private field, which this subclass cannot reach
      // directly.
      super.setSessionContext(ctx);
    }

  /**
    * Does nothing.
    */
  public void unsetSessionContext()
  {

  }

  /**
    * Called to remove a session bean instance from service; closes an open query.<P> 
    * <B>Used for internal processing by the EJB server. 
    * Should not be called directly from client applications.</B>
    */
    public void ejbRemove() throws javax.ejb.EJBException
    {
      // This must call super: DtoSBStateful.ejbRemove closes the open query, and without this call
      // the query would stay open after removal.
      super.ejbRemove();
    }
}
