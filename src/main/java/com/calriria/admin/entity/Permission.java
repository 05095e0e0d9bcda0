package com.calriria.admin.entity;

public class Permission {
}
