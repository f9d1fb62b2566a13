/*
 * Mutable record of a game role's server, identity and progress attributes, plus an upload type
 * that says which event the record reports. set copies every field from another role. equals and
 * hashCode both work on the same thirteen-value array built by values(), so two roles are equal
 * only when all twelve string fields and uploadType match.
 */
package com.quatetra.common;

import java.util.Arrays;

public class QiyuRole {
  /**
   * Event codes stored in uploadType. getUploadTypeString maps 1 to 4 onto its label array in this
   * same order.
   */
  public static final int TYPE_CREATE_ROLE = 1, TYPE_ENTER_GAME = 2, TYPE_LEVEL_UP = 3, TYPE_EXIT_GAME = 4;

  /**
   * Every attribute is kept as a string, including level, balance and fighting capacity, so equals
   * compares them as text.
   */
  private String serverId, serverName, roleId, roleName, roleLevel, roleBalance,
    roleVip, roleParty, reincarnation, fightingCapacity, profession, sex;
  private int uploadType;

  public String getServerId() { return serverId; }
  public void setServerId(String serverId) { this.serverId = serverId; }
  public String getServerName() { return serverName; }
  public void setServerName(String serverName) { this.serverName = serverName; }
  public String getRoleId() { return roleId; }
  public void setRoleId(String roleId) { this.roleId = roleId; }
  public String getRoleName() { return roleName; }
  public void setRoleName(String roleName) { this.roleName = roleName; }
  public String getRoleLevel() { return roleLevel; }
  public void setRoleLevel(String roleLevel) { this.roleLevel = roleLevel; }
  public String getRoleBalance() { return roleBalance; }
  public void setRoleBalance(String roleBalance) { this.roleBalance = roleBalance; }
  public String getRoleVip() { return roleVip; }
  public void setRoleVip(String roleVip) { this.roleVip = roleVip; }
  public String getRoleParty() { return roleParty; }
  public void setRoleParty(String roleParty) { this.roleParty = roleParty; }
  public String getReincarnation() { return reincarnation; }
  public void setReincarnation(String reincarnation) { this.reincarnation = reincarnation; }
  public String getFightingCapacity() { return fightingCapacity; }
  public void setFightingCapacity(String fightingCapacity) { this.fightingCapacity = fightingCapacity; }
  public String getProfession() { return profession; }
  public void setProfession(String profession) { this.profession = profession; }
  public String getSex() { return sex; }
  public void setSex(String sex) { this.sex = sex; }
  public int getUploadType() { return uploadType; }
  public void setUploadType(int uploadType) { this.uploadType = uploadType; }

  public String getUploadTypeString() {
    String[] names = {"创建角色", "进入游戏", "角色升级", "退出游戏"};
    // Codes start at 1, hence names[uploadType - 1]; for example, 3 picks names[2]. A code outside
    // 1..4, such as 0 or 7, falls back to a label with the raw number in parentheses.
    return uploadType >= 1 && uploadType <= 4 ? names[uploadType - 1] : "未知(" + uploadType + ")";
  }

  /**
   * Copies every field, uploadType included. A null role throws NullPointerException on the first
   * field read.
   */
  public void set(QiyuRole role) {
    serverId = role.serverId;
    serverName = role.serverName;
    roleId = role.roleId;
    roleName = role.roleName;
    roleLevel = role.roleLevel;
    roleBalance = role.roleBalance;
    roleVip = role.roleVip;
    roleParty = role.roleParty;
    reincarnation = role.reincarnation;
    fightingCapacity = role.fightingCapacity;
    profession = role.profession;
    sex = role.sex;
    uploadType = role.uploadType;
  }

  /**
   * This field order defines both equals and hashCode, so a field added to the class is ignored by
   * both unless it is also listed here. uploadType is boxed into an Integer.
   */
  private Object[] values() {
    return new Object[]{serverId, serverName, roleId, roleName, roleLevel, roleBalance,
      roleVip, roleParty, reincarnation, fightingCapacity, profession, sex, uploadType};
  }

  /**
   * Arrays.equals compares element by element, so a null field matches only null. Any argument
   * that is not a QiyuRole, null included, gives false.
   */
  @Override
  public boolean equals(Object o) {
    return o instanceof QiyuRole && Arrays.equals(values(), ((QiyuRole) o).values());
  }

  /**
   * Hashes the same array that equals compares, so equal roles always get equal hash codes.
   */
  @Override
  public int hashCode() {
    return Arrays.hashCode(values());
  }
}
