package com.peltetec.ws.integration.profserv.commons.wssdk;

import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.WSContextManager;
import com.peltetec.wssdk.WSRunnable;
import com.peltetec.wssdk.WSRuntimeException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Category;

/**
 * Each transaction runs on its own WSTransactionThread inside a WSContextManager call. That thread
 * holds the context until commit, rollback or a failed validity probe, and then ends the call.
 */
public class WSTransactionRunner {

	private Category log = Category.getInstance(WSTransactionRunner.class.getName());

	int validIncrmentor = 0;
	
	private static final int _WAIT_TIME = 100;

	/**
	 * Opens two transactions side by side on separate threads and commits both. The explicit exit
	 * ends the process.
	 */
	public static void main(String args[])
	{
		WSTransactionRunner runner;
		
		runner = new WSTransactionRunner("admin", "wsadmin");

		WSContext firstContext;
		
		firstContext = runner.beginTransaction();
		
		WSContext secondContext = runner.beginTransaction();
		
		System.out.println(firstContext.getUserManager().getUser("admin"));
		System.out.println(secondContext.getUserManager().getUser("admin"));
		
		runner.commitTransaction(firstContext);
		runner.commitTransaction(secondContext);
			
		System.exit(0);
	
	}
	
	
	private String username = null;
	
	private String password = null;
	
	private String token = null;
	
	private WSContext parentContext = null;
	
	private Set commited = Collections.synchronizedSet(new HashSet());
	
	private Set rolledBack = Collections.synchronizedSet(new HashSet());
	
	private Set active = Collections.synchronizedSet(new HashSet());
	
	public WSTransactionRunner(String username, String password)
	{
		this.username = username;
		this.password = password;
	}

	public WSTransactionRunner(String token)
	{
		this.token = token;
	}
	
	public WSTransactionRunner(WSContext parentContext)
	{
		this.parentContext = parentContext;
	}
	
	/**
	 * Each constructor sets only one source of credentials, so exactly one branch runs. A login
	 * that fails yields no context and ends in the exception below.
	 */
	public synchronized WSContext beginTransaction()
	{		
		WSContext retContext = null;
		
		if(token != null)
		{
			retContext = beginTransaction(token);
		}
		
		if(username != null && password != null)
		{
			retContext = beginTransaction(username, password);
		}

		if(parentContext != null)
		{
			retContext = beginTransaction(parentContext);
		}
		
		if(retContext != null)
		{
			return retContext;
		}
		else
		{
			throw new WSRuntimeException("No valid transaction information!");
		}
	}
	

	
	protected synchronized WSContext beginTransaction(String token)
	{
		WSTransactionThread wsTransaction = new WSTransactionThread(this, token);
		
		return _internalBeginTransaction(wsTransaction);
	}
	
	protected synchronized WSContext beginTransaction(String userName, String password)
	{
		WSTransactionThread wsTransaction = new WSTransactionThread(this, userName, password);
		
		return _internalBeginTransaction(wsTransaction);
	}
	
	protected synchronized WSContext beginTransaction(WSContext parentContext)
	{
		WSTransactionThread wsTransaction = new WSTransactionThread(this, parentContext);
		
		return _internalBeginTransaction(wsTransaction);
	}
	
	/**
	 * Polls every 100 ms until the worker has entered its runnable. execTransaction's notifyAll
	 * may wake it sooner.
	 */
	protected synchronized WSContext _internalBeginTransaction(WSTransactionThread wsTransaction)
	{
		wsTransaction.start();
		
		
		synchronized(this)
		{
			try
			{
				while(wsTransaction.isLoading())
				{
					wait(_WAIT_TIME);
				}
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		
		if(wsTransaction.getWSContext() != null)
		{
			active.add(wsTransaction.getWSContext());
		}
		
		return wsTransaction.getWSContext();
	}
	
	/**
	 * A context that was already committed or rolled back throws IllegalStateException. notifyAll
	 * wakes the worker, and the call then blocks until the worker removes the context from active,
	 * which it does once the host has ended the transaction.
	 */
	public synchronized void rollBackTransaction(WSContext context) throws IllegalStateException
	{
		checkState(context);
		
		rolledBack.add(context);
		
		synchronized(this)
		{
			notifyAll();

			waitForComplete(context);
		}

	}
	
	public void rollBackAllActiveTransactions()
	{
		// Works on a copy, because each rollback removes its context from active.
		WSContext[] context = (WSContext[]) active.toArray(new WSContext[active.size()]);
		
		for (int x=0;x<context.length;x++)
		{
			rollBackTransaction(context[x]);
		}
	}
	
	/**
	 * Same handshake as rollBackTransaction: mark as committed, wake the worker, then wait until
	 * it leaves active.
	 */
	public void commitTransaction(WSContext context) throws IllegalStateException
	{
		checkState(context);
		
		commited.add(context);
		
		synchronized(this)
		{
			notifyAll();
			
			waitForComplete(context);
		}

	}
	
	public void commitAllActiveTransactions()
	{
		WSContext[] context = (WSContext[]) active.toArray(new WSContext[active.size()]);
		
		for (int x=0;x<context.length;x++)
		{
			commitTransaction(context[x]);
		}
	}
	
	private void waitForComplete(WSContext context)
	{
		// wait() releases this monitor, so the worker can take it and signal back when it removes
		// the context.
		while(active.contains(context))
		{
			try {
				synchronized(this)
				{
					wait();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}
	
	private void checkState(WSContext context) throws IllegalStateException
	{
		if(commited.contains(context))
		{
			throw new IllegalStateException("Transaction already commited!");
		}
		if(rolledBack.contains(context))
		{
			throw new IllegalStateException("Transaction already rolledback!");
		}
	}
	
	private boolean isRolledBack(WSContext context) 
	{
		return rolledBack.contains(context);
	}

	
	private boolean isCommited(WSContext context)
	{
		return commited.contains(context);
	}
	
	
	/**
	 * Probes a different user id on each call. The first probe asks for 2147483647, the next for
	 * 2147483646.
	 */
	private synchronized boolean isValid(WSContext context)
	{
		if (context == null)
		{
			return false;
		}
		else if (rolledBack.contains(context) || commited.contains(context))
		{
			return false;
		}
		else
		{
			try
			{
				// probe the context with a lookup; a failure means it is no longer usable
				context.getUserManager().getUser(Integer.MAX_VALUE - validIncrmentor++);
					return true;
			}
			catch (Exception e)
			{
				return false;
			}
		}
	}
	
//	inner class WSTransactionThread - Class that handles most of the busy work
	public class WSTransactionThread extends Thread
	{

		private Object mainClass = null;
		
		private WSContext wsContext;
		
		private String tUsername = null;
		
		private String tPassword = null;
		
		private String tToken = null;
		
		private WSContext parentContext = null;
		
		private volatile boolean isLoading = true;
		
		
		
		public boolean isLoading()
		{
			return isLoading;
		}
		
		public WSTransactionThread(Object mainClass, String userName, String password)
		{
			tUsername = userName;
			
			tPassword = password;
			
			this.mainClass = mainClass;
		}
		
		public WSTransactionThread(Object mainClass, String token)
		{
			tToken = token;
			
			this.mainClass = mainClass;
		}
		
		public WSTransactionThread(Object mainClass, WSContext parentContext)
		{
			this.parentContext = parentContext;
			
			this.mainClass = mainClass;
		}
		
		
		private WSContext getWSContext()
		{
			return wsContext;
		}
		
		
		@Override
		public void run()
		{
			if(tUsername != null && tPassword != null)
			{
				try
				{
					WSContextManager.runAsUser(tUsername, tPassword, 
							new WSRunnable()
							{
								public boolean run(WSContext context) {
									return execTransaction(context);
								}
							}
					);
				}
				catch (Exception e)
				{
					isLoading = false;
					
						e.printStackTrace();
				}
			}
			else if (tToken != null)
			{
				try
				{
					WSContextManager.runWithToken(tToken , 
							new WSRunnable()
							{
								public boolean run(WSContext context) {
									return execTransaction(context);
								}
							}
					);
				}
				catch (Exception e)
				{
					isLoading = false;
					
						e.printStackTrace();
				}
			}
			else if (parentContext != null)
			{
				try
				{
					WSContextManager.run(parentContext , 
							new WSRunnable()
							{
								public boolean run(WSContext context) {
									return execTransaction(context);
								}
							}
					);
				}
				catch (Exception e)
				{
					isLoading = false;
					
						e.printStackTrace();
				}
			}
			// Released only once the host's call has returned and ended the transaction.
			active.remove(wsContext);
			synchronized(mainClass)
			{
				mainClass.notifyAll();
			}
		}

		private boolean execTransaction(WSContext context )
		{
			// Stored before the null check, so a null context also reaches the caller as null, and
			// before loading ends, so the begin call never reads it unset.
			wsContext = context;
			isLoading = false;
			if (wsContext == null)
			{
				return false;
			}

			boolean commit;
			
			try
			{
				// mainClass is the runner, so this wakes the begin call waiting on it.
				synchronized(mainClass)
				{
					mainClass.notifyAll();
				}
			
//			 Wait until the transaction is committed, rolled back or no longer valid
				while (true)
				{
					// The value returned here is the runnable's result: true after a commit (also one
					// that lands during the validity probe), false after a rollback, an invalid
					// context or an exception.
					if (isCommited(context))
					{
						commit = true;
						break;
					}
					else if (isRolledBack(context))
					{
						commit = false;
						break;
					}
					else if (!isValid(context))
					{
						commit = isCommited(context);
						break;
					}
					else
					{
						try
						{
							synchronized(mainClass)
							{
								// Waits for a notifyAll on the runner, such as from commit,
								// rollback or another begin, and looks again after a while, as the
								// state is tested outside this lock and a wake-up can come first.
								mainClass.wait(200);
	
								log.debug("waiting... execTransaction");
							}
						}
						catch (Exception e)
						{
							
						}
					}
				}
				
			}
			catch (Exception e)
			{
				e.printStackTrace();
				commit = false;
			}
				
			return commit;


		}
	}
	
	@Override
	public void finalize()
	{
		// Rolls back transactions still active when the runner is garbage-collected.
		rollBackAllActiveTransactions();
	}
	
	
}
