package com.ibm.ecm.task.entities;

import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

/**
 * The Server entity class is the JPA entity bean implementation class that
 * represents the data in the Server database table. All ECM Task Manager data 
 * that is persisted to the database is defined as JPA entity bean implementation classes 
 * that contain persistence and other annotation data to identify them as JPA entity beans 
 * and manage their mapping to the database that they are persisted to.
 */

@EntityListeners(ServerEntityListener.class)
@Entity
@Table
@NamedQueries({ 
	// Server lookup is by name and port together. The other two queries return servers in
	// ascending lastAccessTime order.
	@NamedQuery(name="getServerByNamePort", query="SELECT s FROM Server s WHERE s.name = :name AND  s.port = :port"),
	@NamedQuery(name="getAllServers", query="SELECT s FROM Server s ORDER BY s.lastAccessTime"),
	@NamedQuery(name="getServersByStatus", query="SELECT s FROM Server s WHERE s.status = :status ORDER BY s.lastAccessTime")
	})

public class Server 
{
	// The value for the entity table key column 
	@Id
	@GeneratedValue(strategy = GenerationType.TABLE, generator="Server")
	@TableGenerator(name = "Server", table = "TASK_SEQ_TABLE", pkColumnName = "id", valueColumnName = "SEQUENCE_VALUE", pkColumnValue="Server", initialValue = 5000)
	private Long id;
	
	// The name of the server
	@Column(nullable = false, length = 80)
	private String name;
	
	// The url to the server
	@Column(length = 256)
	private String serverURL;
	
	// The Port for the endpoint application 
	private Long port;
	
	// The protocol used in the server URL
	@Column(length = 10)
	private String protocol;
	
	// The process ID for the application server 
	@Column(name="PROC_ID")
	private Long processID;
	
	// The status of the server
	private Long status;
	
	// The Date and time the server was last accessed
	@Column(name="ACCESS_TIME")
	private Timestamp lastAccessTime;

	// The provider assigns IDs on persist from the Server row of TASK_SEQ_TABLE, starting at 5000.
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	// The column is declared non-null with a length of 80.
	public void setName(String name) {
		this.name = name;
	}

	public Long getPort() {
		return port;
	}

	public void setPort(Long port) {
		this.port = port;
	}

	public Long getProcessID() {
		return processID;
	}

	public void setProcessID(Long processID) {
		this.processID = processID;
	}

	public Long getStatus() {
		return status;
	}

	public void setStatus(Long status) {
		this.status = status;
	}
	
	public Timestamp getLastAccessTime() {
		return lastAccessTime;
	}
	
	// This value sets the order in which getAllServers and getServersByStatus return servers.
	public void setLastAccessTime(Timestamp lastAccessTime) {
		this.lastAccessTime = lastAccessTime;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
	
	public String getServerURL() {
		return serverURL;
	}

	public void setServerURL(String url) {
		this.serverURL = url;
	}
	
	@Override
	public String toString() {
		return "Server[ id: " + getId() + ", name: " + getName()+ ", protocol: " + getProtocol() + ", port: " + getPort() + 
				", process id: " + getProcessID() + ", status: " + getStatus() + "]";
	}
	
	/**
	 * This method initializes the entity bean from the specified entity bean.
	 * All attributes except the ID are copied.
	 * 
	 * @param server Specifies the entity bean to be used to initialize this entity bean
	 */
	public void clone(Server server) {
		// Every attribute except the ID is copied, and a null argument throws
		// NullPointerException.
		this.setLastAccessTime(server.getLastAccessTime());
		this.setName(server.getName());
		this.setPort(server.getPort());
		this.setProcessID(server.getProcessID());
		this.setProtocol(server.getProtocol());
		this.setStatus(server.getStatus());
		this.setServerURL(server.getServerURL());
	}
}
